/*
 * Lists the three operations of the message-listener remote interface with their wire ids and the
 * argument names each one packs. The skeleton and stub use the InArg and OutArg name arrays as
 * packet scopes and the ID constants as slot indices, and the skeleton looks up Methods by numeric
 * id.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.MethodInfo;

import java.util.HashMap;
import java.util.Map;

public final class MessageListenerServiceIds {

		public static final class Method {
			public static final class Info {
				public static final MethodInfo heartbeat = new MethodInfo(0, "heartbeat");
				public static final MethodInfo getVersion = new MethodInfo(1, "getVersion");
				public static final MethodInfo SendAsyncMessage = new MethodInfo(2, "SendAsyncMessage");
			}

			public static final class heartbeat {
				public static final int ID = 0;

				public static final class InArg {
					public static final String[] Names = new String[] {
					};

						public static final class ID {
						}
				}

				/**
				 * An empty Names array still opens a scope, so a call with no arguments keeps the
				 * same enter/leave framing as the others.
				 */
				public static final class OutArg {
					public static final String[] Names = new String[] {
					};

						public static final class ID {
						}
				}
			}

			public static final class getVersion {
				public static final int ID = 1;

				public static final class InArg {
					public static final String[] Names = new String[] {
					};

						public static final class ID {
						}
				}

				public static final class OutArg {
					public static final String[] Names = new String[] {
						"returnValue"
					};

						public static final class ID {
							public static final int returnValue = 0;
						}
				}
			}

			public static final class SendAsyncMessage {
				public static final int ID = 2;

				public static final class InArg {
					public static final String[] Names = new String[] {
						"ticket",
						"message"
					};

						public static final class ID {
							public static final int ticket = 0;
							public static final int message = 1;
						}
				}

				public static final class OutArg {
					public static final String[] Names = new String[] {
					};

						public static final class ID {
						}
				}
			}

		}

	/**
	 * Position in this array must equal each MethodInfo's id, because the skeleton returns
	 * Methods[methodId] directly; heartbeat is 0, getVersion 1, SendAsyncMessage 2.
	 */
	public static final MethodInfo[] Methods = {
		Method.Info.heartbeat,
		Method.Info.getVersion,
		Method.Info.SendAsyncMessage
	};

	private static Map<String, MethodInfo> mapName2MethodInfo;

	/**
	 * Builds the name map on the first call and reuses it afterwards; synchronized, so concurrent
	 * first callers cannot build it twice. Unknown names return null from HashMap.get.
	 */
	public static final synchronized MethodInfo getMethodInfo(String methodName) {
		if (mapName2MethodInfo == null) {
			mapName2MethodInfo = new HashMap<String, MethodInfo>();

			for (int i = 0; i < Methods.length; i++) {
				MethodInfo m = Methods[i];
				mapName2MethodInfo.put(m.getName(), m);
			}
		}
		return mapName2MethodInfo.get(methodName);
	}

}
