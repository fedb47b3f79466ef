/*
 * Field names and numeric ids for MessageData; each id is the index of its field's name in Names.
 */
package com.ixvovex.pro.armi.api.Api;

public final class MessageDataIds
{
    public static final class Field
    {
        /**
         * The order must match ID: messageId at 0, messageBody at 1, flags at 2.
         */
        public static final String[] Names={"messageId","messageBody","flags"};
        
        public final static class ID
        {
            public static final int messageId=0;
           public static final int messageBody=1;
           public static final int flags=2;
        } // ID
    } // Field
} // Class
