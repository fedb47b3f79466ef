/*
 * Provides static helpers for inspecting and converting exceptions. The cause-chain checks all end
 * in getFirstMatchingCause, and the conversions all end in convertIf, which picks one of two
 * functions by a predicate.
 */
package com.obnoto.windowsattclockagent.errors;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

public class ExceptUtils {

  @SafeVarargs
  public static boolean isOrWasCausedByExceptionOfType(
      Throwable examinedError, Class<? extends Throwable>... types) {
    Objects.requireNonNull(examinedError);
    Objects.requireNonNull(types);

    return isOrWasCausedByExceptionMatching(
        examinedError, error -> Arrays.stream(types).anyMatch(type -> type.isInstance(error)));
  }

  public static boolean isOrWasCausedByExceptionMatching(
      Throwable examinedError, Predicate<Throwable> predicate) {
    Objects.requireNonNull(examinedError);
    Objects.requireNonNull(predicate);

    Optional<Throwable> matchingError = getFirstMatchingCause(examinedError, predicate);
    return matchingError.isPresent();
  }

  public static Optional<Throwable> getFirstMatchingCause(
      Throwable error, Predicate<Throwable> predicate) {
    Objects.requireNonNull(error);
    Objects.requireNonNull(predicate);

    // Starts with the error itself and follows getCause until it returns null, returning the first
    // throwable the predicate accepts; if none matches, the result is an empty Optional.
    while (error != null) {
      if (predicate.test(error)) {
        return Optional.of(error);
      }

      error = error.getCause();
    }

    return Optional.empty();
  }

  public static RuntimeException asRuntimeException(Throwable ex) {
    return asErrorOfType(ex, RuntimeException.class);
  }

  public static <T extends Throwable, R extends Throwable> R asErrorOfType(
      T error, Class<R> errorType) {
    Objects.requireNonNull(error);
    Objects.requireNonNull(errorType);

    // Used only when the error is not already of errorType. It builds a new error through the
    // public (String, Throwable) constructor, passing the localized message and the original as
    // cause, and rethrows any reflection failure via asRuntimeException.
    Function<Throwable, R> converter =
        err -> {
          try {
            Constructor<R> constructor = errorType.getConstructor(String.class, Throwable.class);
            return constructor.newInstance(err.getLocalizedMessage(), err);
          } catch (Exception ex) {
            throw asRuntimeException(ex);
          }
        };

    // For example, an IOException requested as Exception is returned as is, while
    // asRuntimeException on the same IOException wraps it in a new RuntimeException with its
    // message.
    return convertIf(error, errorType::isInstance, errorType::cast, converter);
  }

  public static <T extends Throwable, R extends Throwable> R convertIf(
      T error,
      Predicate<T> condition,
      Function<T, R> matchConverter,
      Function<T, R> elseConverter) {
    Objects.requireNonNull(error);
    Objects.requireNonNull(condition);
    Objects.requireNonNull(matchConverter);
    Objects.requireNonNull(elseConverter);

    return condition.test(error) ? matchConverter.apply(error) : elseConverter.apply(error);
  }
}
