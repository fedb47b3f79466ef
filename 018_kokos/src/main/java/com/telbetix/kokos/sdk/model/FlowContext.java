package com.telbetix.kokos.sdk.model;

/**
 * State shared by the funs of one flow; it carries nothing yet.
 */
public class FlowContext {
}
