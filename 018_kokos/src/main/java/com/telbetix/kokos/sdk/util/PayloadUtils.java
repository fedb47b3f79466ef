/*
 * Turns an ExecuteFunPayloadDTO into a JSON string by hand, appending text to one StringBuilder in
 * a fixed key order with no JSON library. serialize writes the fun block and then the context
 * block with locale, batchContext, user and app. It calls buildMapJson for each string map, and
 * that method returns only the comma-joined members, so the caller supplies the braces. Commas
 * follow each member, and for the libraries loop and map contents the last one is deleted so no
 * trailing comma remains. Some values pass through
 * TelbetixDataStructurePrinter.escapeSpecialCharacters, paths only get backslashes doubled, and
 * the rest are concatenated as they are.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.dto.ExecuteFunPayloadDTO;
import com.telbetix.kokos.sdk.model.dto.FunObjectDTO;
import com.telbetix.kokos.sdk.model.dto.RpgleDTO;
import com.telbetix.kokos.sdk.model.dto.SourceLibraryDTO;

import java.util.Map;

public class PayloadUtils {

  /**
   * Each object on the paths getFun(), getContext(), getUser(), getBatchContext(), getApp(),
   * getRegistry() and getLibraries() is dereferenced without a null check, so each must be
   * present; only the user properties map and rpgle are tested for null.
   */
  public static String serialize(ExecuteFunPayloadDTO payload) {
    StringBuilder json = new StringBuilder();

    json.append("{");

    // Begin FUN
    json.append("\"fun\":{");
    json.append("\"component\":\"" + payload.getFun().getComponent() + "\",");
    json.append("\"service\":\"" + payload.getFun().getService() + "\",");
    json.append("\"function\":\"" + payload.getFun().getFunction() + "\",");

    // Loop on "obj"
    for (int i = 1; i <= 6; i++) {
      // Picks obj1 to obj6 by index so the six fixed getters share one loop body; the default arm
      // is never reached for i in 1..6. Each obj must be non-null because getT is called on it
      // directly, and a null t or p becomes the text null inside quotes through string
      // concatenation.
      FunObjectDTO obj = switch (i) {
        case 1 -> payload.getFun().getObj1();
        case 2 -> payload.getFun().getObj2();
        case 3 -> payload.getFun().getObj3();
        case 4 -> payload.getFun().getObj4();
        case 5 -> payload.getFun().getObj5();
        case 6 -> payload.getFun().getObj6();
        default -> null;
      };

      json.append("\"obj" + i + "\":{");

      // t
      json.append("\"t\":\"" + obj.getT() + "\",");

      // p
      json.append("\"p\":\"" + obj.getP() + "\",");

      // k
      json.append("\"k\":\"" + new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(obj.getK())) + "\"");

      // Every obj, including obj6, ends with a comma, which is valid because P always follows the
      // loop.
      json.append("},");
    }

    // P
    json.append("\"P\":\"" + new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(payload.getFun().getP())) + "\",");

    // INPUT
    json.append("\"INPUT\":\"" + new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(payload.getFun().getINPUT())) + "\",");

    // SG
    json.append("\"SG\":\"" + new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(payload.getFun().getSG())) + "\",");

    // SS
    json.append("\"SS\":\"" + new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(payload.getFun().getSS())) + "\",");

    // G
    json.append("\"G\":\"" + new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(payload.getFun().getG())) + "\",");

    // CRO
    json.append("\"CRO\":\"" + new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(payload.getFun().getCRO())) + "\",");

    // NOTIFY
    json.append("\"NOTIFY\":\"" + new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(payload.getFun().getNOTIFY())) + "\"");

    // End FUN
    json.append("},");

    // User session values
    String device = payload.getContext().getUser().getDevice();
    String sessionId = payload.getContext().getUser().getSessionId();
    String username = payload.getContext().getUser().getUsername();
    // expiresAt is a Long written unquoted below, so null becomes the JSON literal null and any
    // other value becomes a number.
    Long expiresAt = payload.getContext().getUser().getExpiresAt();
    String app = payload.getContext().getUser().getApp();

    // Batch context values
    String batchJobId = payload.getContext().getBatchContext().getBatchJobId();
    String scheduledJobId = payload.getContext().getBatchContext().getScheduledJobId();
    int progress = payload.getContext().getBatchContext().getProgress();

    // Begin CONTEXT
    json.append("\"context\":{");

    // locale
    json.append("\"locale\":\"" + payload.getContext().getLocale() + "\",");

    // batchContext
    json.append("\"batchContext\":{");
    // Empty string is written when batchJobId is null
    json.append("\"batchJobId\":" + (batchJobId != null ? "\"" + batchJobId + "\"" : "\"\"") + ",");

    // Follows the same rule as batchJobId, where null gives an empty string, whereas the user
    // fields below give JSON null instead.
    json.append("\"scheduledJobId\":" + (scheduledJobId != null ? "\"" + scheduledJobId + "\"" : "\"\"") + ",");

    // progress is an int written unquoted, so it appears as a JSON number and never as null.
    json.append("\"progress\":" + progress);
    json.append("},"); // End batchContext

    // user
    json.append("\"user\":{");

    // sessionId
    json.append("\"sessionId\":" + (sessionId != null ? "\"" + sessionId + "\"" : "null") + ",");

    // username
    json.append("\"username\":" + (username != null ? "\"" + username + "\"" : "null") + ",");

    // app
    json.append("\"app\":" + (app != null ? "\"" + app + "\"" : "null") + ",");

    // device
    json.append("\"device\":" + (device != null ? "\"" + device + "\"" : "null") + ",");

    // expiresAt
    json.append("\"expiresAt\":" + expiresAt + ",");

    // properties
    json.append("\"properties\":{");

    // Properties is the only map checked for null; when it is null or empty the block is written
    // as an empty object {}.
    if (payload.getContext().getUser().getProperties() != null) json.append(buildMapJson(payload.getContext().getUser().getProperties()));

    json.append("}");
    // End properties

    json.append("},"); // End user

    // app
    json.append("\"app\":{");

    // develop
    json.append("\"develop\":" + payload.getContext().getApp().getDevelop() + ",");

    // rpgle - Source code analysis
    {
      RpgleDTO rpgle = payload.getContext().getApp().getRpgle();

      // The rpgle key is left out entirely when getRpgle returns null; when basePathFunStatistics
      // is null it is written as an empty object. The trailing comma is safe because libraries
      // always follows.
      if (rpgle != null) {
        json.append("\"rpgle\":{");

        String basePathFunStatistics = rpgle.getBasePathFunStatistics();
        // Only backslashes are doubled, so C:\stats becomes C:\\stats in the output.
        if (basePathFunStatistics != null) json.append("\"basePathFunStatistics\":\"" + basePathFunStatistics.replace("\\", "\\\\") + "\"");

        json.append("},");
      }
    }

    // libraries {path}
    json.append("\"libraries\":{");

    // Each library is written as key followed by an object holding its path, in the map's own
    // entrySet order.
    for (Map.Entry<String, SourceLibraryDTO> entry : payload.getContext().getApp().getLibraries().entrySet()) {
      json.append("\"" + entry.getKey() + "\":{");

      // path
      // Note: necessary to escape \ with \\ (invalid character for json serialization)
      json.append("\"path\":\"" + entry.getValue().getPath().replace("\\", "\\\\") + "\"");

      json.append("},");
    }
    // Removes the comma after the last entry, so one library LIB at C:\src yields
    // "LIB":{"path":"C:\\src"} before the closing brace. It is skipped for an empty map because
    // the last character is then the opening brace.
    if (!payload.getContext().getApp().getLibraries().isEmpty()) {
      // delete "," char
      json.deleteCharAt(json.length() - 1);
    }

    json.append("},"); // End libraries

    // registry
    json.append("\"registry\":{");

    // handlers
    json.append("\"handlers\":{");
    // The registry maps are passed without a null check, so each must be non-null, since
    // buildMapJson calls isEmpty first.
    json.append(buildMapJson(payload.getContext().getApp().getRegistry().getHandlers()));
    json.append("},"); // End handlers

    // services
    json.append("\"services\":{");
    json.append(buildMapJson(payload.getContext().getApp().getRegistry().getServices()));
    json.append("},"); // End services

    // authorizations
    json.append("\"authorizations\":{");
    json.append(buildMapJson(payload.getContext().getApp().getRegistry().getAuthorizations()));
    json.append("},"); // End authorizations

    // aliases
    json.append("\"aliases\":{");
    json.append(buildMapJson(payload.getContext().getApp().getRegistry().getAliases()));
    json.append("},"); // End aliases

    // rpgProgramsAliases
    json.append("\"rpgProgramsAliases\":{");
    json.append(buildMapJson(payload.getContext().getApp().getRegistry().getRpgProgramsAliases()));
    json.append("},"); // End rpgProgramsAliases

    // defaultHandler
    json.append("\"defaultHandler\":\"");
    // String.valueOf turns a null handler into the text null, which is then written as a quoted
    // string rather than JSON null.
    json.append(new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(String.valueOf(payload.getContext().getApp().getRegistry().getDefaultHandler()))));
    json.append("\""); // End defaultHandler

    json.append("}"); // End registry

    json.append("}"); // End app

    json.append("}"); // End CONTEXT

    json.append("}");

    return json.toString();
  }

  /**
   * Returns the members of a JSON object without braces, with keys written as they are and values
   * passed through String.valueOf and escapeSpecialCharacters. For a map iterating a=1 then b=2 it
   * gives "a":"1","b":"2".
   */
  private static String buildMapJson(Map<String, String> aMap) {
    // This early return is needed because the comma deletion below would otherwise call
    // deleteCharAt on an empty builder and throw StringIndexOutOfBoundsException.
    if (aMap.isEmpty()) return "";

    StringBuilder result = new StringBuilder();

    for (Map.Entry<String, String> entry : aMap.entrySet()) {
      result.append("\"" + entry.getKey() + "\":\"" + new String(TelbetixDataStructurePrinter.escapeSpecialCharacters(String.valueOf(entry.getValue()))) + "\",");
    }

    // delete "," char
    result.deleteCharAt(result.length() - 1);

    return result.toString();
  }

}
