/*
 * Lists the six operations of the messaging remote interface, each with its wire id and the
 * ordered argument names a packet uses for inputs and outputs. Within every InArg and OutArg, an
 * ID constant is the index of its name in Names, and each operation's ID equals its MethodInfo id.
 * Methods lists them in id order, and getMethodInfo resolves a method name to its entry through a
 * lazily built map.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.MethodInfo;

import java.util.HashMap;
import java.util.Map;

public final class MessagingServiceIds {

		public static final class Method {
			public static final class Info {
				public static final MethodInfo heartbeat = new MethodInfo(0, "heartbeat");
				public static final MethodInfo getVersion = new MethodInfo(1, "getVersion");
				public static final MethodInfo TerminateConnection = new MethodInfo(2, "TerminateConnection");
				public static final MethodInfo CreateConnection = new MethodInfo(3, "CreateConnection");
				public static final MethodInfo AddQueueToConnection = new MethodInfo(4, "AddQueueToConnection");
				public static final MethodInfo RemoveQueueFromConnection = new MethodInfo(5, "RemoveQueueFromConnection");
			}

			/**
			 * heartbeat and getVersion take no inputs; their empty Names arrays still define a
			 * scope so enter/leave pairs stay uniform.
			 */
			public static final class heartbeat {
				public static final int ID = 0;

				public static final class InArg {
					public static final String[] Names = new String[] {
					};

						public static final class ID {
						}
				}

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

			/**
			 * Four operations each return a single returnValue at index 0;
			 * MessagingServiceSingleton exposes it as an int for TerminateConnection,
			 * AddQueueToConnection and RemoveQueueFromConnection, and as a ConnectionInfo for
			 * CreateConnection.
			 */
			public static final class TerminateConnection {
				public static final int ID = 2;

				public static final class InArg {
					public static final String[] Names = new String[] {
						"ticket",
						"connectionId"
					};

						public static final class ID {
							public static final int ticket = 0;
							public static final int connectionId = 1;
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

			public static final class CreateConnection {
				public static final int ID = 3;

				/**
				 * The listener argument is the caller's IMessageListenerService, as
				 * MessagingServiceSingleton.CreateConnection shows, sent at index 1 after ticket.
				 */
				public static final class InArg {
					public static final String[] Names = new String[] {
						"ticket",
						"listener"
					};

						public static final class ID {
							public static final int ticket = 0;
							public static final int listener = 1;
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

			public static final class AddQueueToConnection {
				public static final int ID = 4;

				/**
				 * Order is ticket, queueId, connectionId, matching the parameter order of the
				 * singleton's AddQueueToConnection; reordering Names without the IDs would swap
				 * the two strings on the wire.
				 */
				public static final class InArg {
					public static final String[] Names = new String[] {
						"ticket",
						"queueId",
						"connectionId"
					};

						public static final class ID {
							public static final int ticket = 0;
							public static final int queueId = 1;
							public static final int connectionId = 2;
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

			public static final class RemoveQueueFromConnection {
				public static final int ID = 5;

				public static final class InArg {
					public static final String[] Names = new String[] {
						"ticket",
						"queueId",
						"connectionId"
					};

						public static final class ID {
							public static final int ticket = 0;
							public static final int queueId = 1;
							public static final int connectionId = 2;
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

		}

	/**
	 * Each entry's position must equal its id, for example CreateConnection at index 3, so code
	 * that indexes Methods by id gets the right entry.
	 */
	public static final MethodInfo[] Methods = {
		Method.Info.heartbeat,
		Method.Info.getVersion,
		Method.Info.TerminateConnection,
		Method.Info.CreateConnection,
		Method.Info.AddQueueToConnection,
		Method.Info.RemoveQueueFromConnection
	};

	/**
	 * Null until the first getMethodInfo call; only that synchronized method reads or writes it.
	 */
	private static Map<String, MethodInfo> mapName2MethodInfo;

	/**
	 * Fills the map from Methods once, keyed by getName; later calls only look up. A name not
	 * among the six, or null, returns null from HashMap.get.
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
