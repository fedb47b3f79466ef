/*
 * Serves a JSON request, response and push protocol over a WebSocket at /ws. Each text message is
 * parsed into an id, an endpoint name and raw data. The handler registered for that name parses
 * the data into its payload type and returns a stage whose outcome is sent back tagged with the
 * request id. The handler, request and session collections are static and shared by every
 * connection, so request ids must stay unique across all clients while they run. The reserved
 * abortRequest endpoint takes another request's id and fires its abort signal, and pushMessage
 * broadcasts to every open session.
 */
package com.obnoto.windowsattclockagent.networking;

import com.fasterxml.jackson.databind.JsonNode;
import com.obnoto.windowsattclockagent.AbortSignal;
import com.obnoto.windowsattclockagent.ManualAbortSignal;
import com.obnoto.windowsattclockagent.errors.ExceptUtils;
import com.obnoto.windowsattclockagent.errors.HasErrorCode;

import jakarta.websocket.CloseReason;
import jakarta.websocket.OnClose;
import jakarta.websocket.OnError;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerEndpoint;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServerEndpoint("/ws")
public class WebSocketEndpoint
{
	private static final Logger LOGGER =
		LoggerFactory.getLogger(WebSocketEndpoint.class);
	/**
	 * Open sessions, added in onOpen and removed in onClose; pushMessage sends to each of them in
	 * insertion order.
	 */
	private static final Set<Session> SESSIONS =
		Collections.synchronizedSet(new LinkedHashSet<>());

	/**
	 * Reserved name; registerRequestHandler refuses it so the abort handler can't be replaced.
	 */
	private static final String ABORT_ENDPOINT = "abortRequest";
	private static final Map<String, WebSocketRequestHandler<?, ?>> REQUEST_HANDLERS = new HashMap<>();
	/**
	 * Pairs a running request with its session and the signal the abort endpoint fires.
	 */
	private record InProgressRequest(Session session, ManualAbortSignal abortSignal) {}
	/**
	 * Running requests keyed by client request id, across all sessions; an entry lives from
	 * registration until its stage completes or it is aborted.
	 */
	private static final Map<String, InProgressRequest> IN_PROGRESS_REQUESTS =
		Collections.synchronizedMap(new HashMap<>());

	static
	{
		// Register the reserved "abort" endpoint
		REQUEST_HANDLERS.put(
			ABORT_ENDPOINT,
			new WebSocketRequestHandler<String, Void>()
			{
				@Override
				public Class<String> getPayloadType()
				{
					return String.class;
				}

				@Override
				public Class<Void> getResultType()
				{
					return Void.class;
				}

				// The payload is the id of the request to abort. Removing its entry first means a
				// second abort for the same id finds nothing and does nothing.
				@Override
				public CompletionStage<Void> handle(String requestId, AbortSignal abortSignal)
				{
					Optional.ofNullable(IN_PROGRESS_REQUESTS.remove(requestId))
						.map(InProgressRequest::abortSignal)
						.ifPresent(ManualAbortSignal::abort);

					// Completes at once; because the result type is Void, onMessage sends no
					// success reply for an abort.
					return CompletableFuture.completedStage(null);
				}
			});
	}

	@OnOpen
	public void onOpen(Session session)
	{
		LOGGER.info("WS[" + session.getId() + "] opened");

		// Ensure we don't automatically time out the session
		session.setMaxIdleTimeout(-1);

		SESSIONS.add(session);
	}

	@OnMessage
	public void onMessage(String message, Session session)
	{
		LOGGER.info("WS[" + session.getId() + "] message: " + message);

		// Parsing stays in its own block so requestEntity can be final and assigned only after the
		// id check passes.
		final WebSocketMessageRequestEntity requestEntity;
		{
			final WebSocketMessageRequestEntity entity;
			try
			{
				entity =
					NetworkingUtils.getObjectMapper().readValue(
						message, WebSocketMessageRequestEntity.class);

				if (entity.getId() == null)
				{
					throw new IllegalArgumentException("Request has no ID");
				}
			}
			catch (Exception ex)
			{
				// No error reply is possible here because no request id is known, so the failure
				// is only logged.
				LOGGER.error(
					"Failed to parse request entity from message '" + message + "'",
					ex);
				return;
			}

			requestEntity = entity;
		}

		final String requestId = requestEntity.getId();
		InProgressRequest inProgressRequest = null;

		try
		{
			// Early rejection of an id already running; the putIfAbsent below repeats the check
			// atomically for a race between two messages.
			if (IN_PROGRESS_REQUESTS.containsKey(requestId))
			{
				throw new IllegalArgumentException(
					"Duplicate request with ID '" + requestId + "'");
			}

			final String endpoint = requestEntity.getEndpoint();

			if (endpoint == null || endpoint.isEmpty()) {
				throw new IllegalArgumentException("Request has no endpoint");
			}

			final WebSocketRequestHandler<Object, ?> requestHandler;
			{
				// The cast is unchecked; the payload is parsed to the handler's own payload type
				// below, which is what makes passing it as Object sound.
				@SuppressWarnings("unchecked")
				final var registeredHandler = (WebSocketRequestHandler<Object, ?>)REQUEST_HANDLERS.get(endpoint);

				if (registeredHandler == null)
				{
					throw new IllegalArgumentException(
						"No request handler for endpoint '" + endpoint + "' found");
				}

				requestHandler = registeredHandler;
			}

			final Class<?> payloadType = requestHandler.getPayloadType();
			final Object payload;
			{
				Object parsedPayload = null;

				// A Void payload type skips the data entirely, and missing or JSON-null data
				// leaves the payload null, so handlers must accept null.
				if (!payloadType.equals(Void.class))
				{
					final JsonNode dataNode = requestEntity.getData();

					if ((dataNode != null) && !dataNode.isNull())
					{
						parsedPayload =
							NetworkingUtils.getObjectMapper().treeToValue(
								dataNode, payloadType);
					}
				}

				payload = parsedPayload;
			}

			final var abortSignal = new ManualAbortSignal();
			final var newRequest = new InProgressRequest(session, abortSignal);
			// Registration happens only after parsing succeeds, so a bad payload never leaves an
			// entry behind.
			if (IN_PROGRESS_REQUESTS.putIfAbsent(requestId, newRequest) != null)
			{
				throw new IllegalArgumentException(
					"Duplicate request with ID '" + requestId + "'");
			}
			inProgressRequest = newRequest;

			// The callback runs when the stage completes, possibly at once on this thread if the
			// stage is already done.
			requestHandler.handle(payload, abortSignal).whenComplete(
				new BiConsumer<Object, Throwable>()
				{
					@Override
					public void accept(Object result, Throwable error)
					{
						// Removing first frees the id for reuse; after an abort the entry is
						// already gone and this does nothing.
						IN_PROGRESS_REQUESTS.remove(requestId);

						if (error != null)
						{
							sendErrorResponse(session, requestId, error);
							return;
						}

						// Void handlers get no success message, only error messages.
						if (!Void.class.equals(requestHandler.getResultType()))
						{
							sendSuccessResponse(session, requestId, result);
						}
					}
				});
		}
		catch (Exception ex)
		{
			// Covers a duplicate id, an unknown endpoint, a payload parse failure or a synchronous
			// throw from handle; each gets an error reply tagged with the request id.
			LOGGER.error("Websocket request failed", ex);
			this.sendErrorResponse(session, requestId, ex);
			// Only this request's own entry is removed, so a duplicate-id failure leaves the
			// still-running original request in place.
			IN_PROGRESS_REQUESTS.remove(requestId, inProgressRequest);
		}
	}

	/**
	 * Replies with type "response", success true and the result as data; a serialization or send
	 * failure is logged, never thrown.
	 */
	private void sendSuccessResponse(Session session, String requestId, Object result) 
	{
		Objects.requireNonNull(session);
		Objects.requireNonNull(requestId);
		try
		{
			final Map<String, Object> messageObj = new HashMap<>();
			messageObj.put("type", "response");
			messageObj.put("requestId", requestId);
			messageObj.put("success", true);
			messageObj.put("data", result);

			final String message =
				NetworkingUtils.getObjectMapper().writeValueAsString(messageObj);
			session.getAsyncRemote().sendText(message);
		}
		catch (Exception ex)
		{
			LOGGER.error(
				"Failed to send 'success' response for request: '" + requestId + "'. " +
					"Result was: " + result,
				ex);
		}
	}

	private void sendErrorResponse(Session session, String requestId, Throwable error) 
	{
		Objects.requireNonNull(session);
		Objects.requireNonNull(requestId);
		Objects.requireNonNull(error);

		// Swaps the error for the cause ExceptUtils finds that is not a CompletionException, or
		// keeps it if none is found, so wrapped handler failures report their own message and
		// code.
		error = ExceptUtils.getFirstMatchingCause(error,
			Predicate.not(CompletionException.class::isInstance))
			.orElse(error);

		// An aborted request sends no reply at all.
		if (error instanceof AbortSignal.AbortException)
		{
			return;
		}

		try
		{
			final Map<String, Object> messageObj = new HashMap<>();
			messageObj.put("type", "response");
			messageObj.put("requestId", requestId);
			messageObj.put("success", false);

			final Map<String, Object> errorDataObj = new HashMap<>();
			errorDataObj.put("message", error.getMessage());

			// Adds a code field only for errors that carry one; otherwise data holds just the
			// message.
			if (error instanceof HasErrorCode hasErrorCode)
			{
				errorDataObj.put("code", hasErrorCode.getErrorCode());
			}

			messageObj.put("data", errorDataObj);

			final String message =
				NetworkingUtils.getObjectMapper().writeValueAsString(messageObj);
			session.getAsyncRemote().sendText(message);
		}
		catch (Exception ex)
		{
			LOGGER.error(
				"Failed to send 'error' response for request: '" + requestId + "'. " +
					"Original error was: " + error.getMessage(),
				ex);
		}
	}

	@OnClose
	public void onClose(Session session, CloseReason reason)
	{
		LOGGER.info("WS[" + session.getId() + "] closed: " + reason);
		System.out.println();
		SESSIONS.remove(session);
	}

	@OnError
	public void onError(Session session, Throwable error)
	{
		LOGGER.error("WS[" + session.getId() + "] error: " + error.getMessage(), error);
	}

	/**
	 * Handlers are looked up by exact endpoint name in onMessage; each name can be registered once
	 * and the abort name never.
	 */
	public static void registerRequestHandler(
		String endpoint,
		WebSocketRequestHandler<?, ?> handler)
	{
		Objects.requireNonNull(endpoint);
		Objects.requireNonNull(handler);

		if (ABORT_ENDPOINT.equals(endpoint))
		{
			throw new IllegalArgumentException(
				"Endpoint '" + endpoint + "' is reserved");
		}

		if (REQUEST_HANDLERS.containsKey(endpoint))
		{
			throw new IllegalArgumentException(
				"Handler for endpoint '" + endpoint + "' already registered");
		}

		REQUEST_HANDLERS.put(endpoint, handler);
	}

	/**
	 * Pushes a message to all connected clients.
	 */
	public static void pushMessage(String endpoint, Object data)
	{
		Objects.requireNonNull(endpoint);

		final List<Session> sessions;
		// Iterating a synchronized set requires holding its lock, so the sessions are copied under
		// the lock and sent to outside it.
		synchronized (SESSIONS)
		{
			sessions = List.copyOf(SESSIONS);
		}

		if (sessions.isEmpty())
		{
			return;
		}

		// Copied into a HashMap because Map.of is immutable and data is added only when non-null.
		final Map<String, Object> message = new HashMap<>(Map.of(
			"type", "push",
			"endpoint", endpoint));

		if (data != null)
		{
			message.put("data", data);
		}

		final String messageStr;
		try
		{
			messageStr = NetworkingUtils.getObjectMapper().writeValueAsString(message);
		}
		catch (Exception ex)
		{
			// A serialization failure is thrown to the caller before any session is sent to.
			throw new RuntimeException(ex);
		}

		for (Session session : sessions)
		{
			try
			{
				final var basicRemote = session.getBasicRemote();
				// Sends are serialized per remote so pushes from several threads don't interleave
				// on one session.
				synchronized (basicRemote)
				{
					LOGGER.info("WS[" + session.getId() + "] pushing: " + messageStr);
					basicRemote.sendText(messageStr);
				}
			}
			catch (Exception ex)
			{
				// A failed send to one session is logged and the loop goes on to the rest.
				LOGGER.error(
					"Failed to send push message '" + messageStr + "' to WS[" +
						session.getId() + "]",
					ex);
			}
		}
	}
}
