package com.ixvovex.pro.armi.api.Api;

/**
 * Structural information on record type User
 */
public final class UserIds {

    /**
     * Structural information for the fields of record type User
     */
    public static final class Field {
        /**
         * Field/scope names for the fields of record type User
         */
        public final static String[] Names = {"entity","environment","username"};

        /**
         * Field identifiers for the fields of record type User
         */
        public static final class ID {
            /**
             * Field identifier for field entity of record type User
             */
            public final static int entity = 0;
            /**
             * Field identifier for field environment of record type User
             */
            public final static int environment = 1;
            /**
             * Field identifier for field username of record type User
             */
            public final static int username = 2;
        }
    }
}
