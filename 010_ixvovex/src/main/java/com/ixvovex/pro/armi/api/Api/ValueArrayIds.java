package com.ixvovex.pro.armi.api.Api;

/**
 * Structural information on record type ValueArray
 */
public final class ValueArrayIds {

    /**
     * Structural information for the fields of record type ValueArray
     */
    public static final class Field {
        /**
         * Field/scope names for the fields of record type ValueArray
         */
        public final static String[] Names = {"dataType","dataStorage","dimension","domainSet","card","tuple","intValue","doubleValue","stringValue"};

        /**
         * Field identifiers for the fields of record type ValueArray
         */
        public static final class ID {
            /**
             * Field identifier for field dataType of record type ValueArray
             */
            public final static int dataType = 0;
            /**
             * Field identifier for field dataStorage of record type ValueArray
             */
            public final static int dataStorage = 1;
            /**
             * Field identifier for field dimension of record type ValueArray
             */
            public final static int dimension = 2;
            /**
             * Field identifier for field domainSet of record type ValueArray
             */
            public final static int domainSet = 3;
            /**
             * Field identifier for field card of record type ValueArray
             */
            public final static int card = 4;
            /**
             * Field identifier for field tuple of record type ValueArray
             */
            public final static int tuple = 5;
            /**
             * Field identifier for field intValue of record type ValueArray
             */
            public final static int intValue = 6;
            /**
             * Field identifier for field doubleValue of record type ValueArray
             */
            public final static int doubleValue = 7;
            /**
             * Field identifier for field stringValue of record type ValueArray
             */
            public final static int stringValue = 8;
        }
    }
}
