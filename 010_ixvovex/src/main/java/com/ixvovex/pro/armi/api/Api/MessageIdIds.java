/*
 * Names the fields of MessageId; each ID constant is the index of its name in Names, so the two
 * must change together.
 */
package com.ixvovex.pro.armi.api.Api;

public final class MessageIdIds {

		public static final class Field {
			public static final String[] Names = new String[] {
				"connectionId",
				"queueId",
				"msgId"
			};

				public static final class ID {
					public static final int connectionId = 0;
					public static final int queueId = 1;
					public static final int msgId = 2;
				}
		}

}
