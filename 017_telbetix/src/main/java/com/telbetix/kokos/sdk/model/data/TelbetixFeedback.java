package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A response that carries only messages (component FBK).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TelbetixFeedback extends TelbetixDataStructure {
}
