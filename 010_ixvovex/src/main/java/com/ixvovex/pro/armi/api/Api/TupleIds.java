package com.ixvovex.pro.armi.api.Api;

/**
 * Structural information on record type Tuple
 */
public final class TupleIds {

    /**
     * Structural information for field index of record type Tuple
     */
    public static final class Field {
        /**
         * Field/scope names for field index of record type Tuple
         */
        public final static String[] Names = {"index"};

        /**
         * Field identifiers for field index of record type Tuple
         */
        public static final class ID {
            /**
             * Field identifier
             */
            public final static int index = 0;
        }
    }
}
