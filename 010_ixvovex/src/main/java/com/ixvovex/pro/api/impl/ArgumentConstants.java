/*
 * Groups the integer codes used in the dataType and dataStorage fields of ValueArray messages
 * exchanged with PRO. Both nested holders only carry constants and cannot be instantiated.
 */
package com.ixvovex.pro.api.impl;

final class ArgumentConstants {

    private ArgumentConstants() {
        // restrict instantiation
    }

    /**
     * Integer identifiers for possible identifier types as used in communication with PRO
     */
    static final class IdentifierType {
        static final int None = 0;
        static final int SimpleSetRoot = 1;
        static final int SimpleSetSubset = 2;
        static final int CompoundSetRoot = 11;
        static final int CompoundSetSubset = 12;
        static final int SetRelation = 20;
        static final int SetIndexed = 21;

        /**
         * ProcedureArgumentConvertor accepts only ParameterNumerics paired with Storage.Double and
         * ParameterStrings paired with Storage.String.
         */
        static final int ParameterNumerics = 30;
        static final int ParameterElements = 31;
        static final int ParameterStrings = 32;
        static final int ParameterUnits = 33;

        static final int Variable = 40;
        static final int VariableSuffix = 50;
        static final int EquationSuffix = 51;
        static final int ModelSuffix = 52;
        static final int FileTokenSuffix = 53;
        static final int Index = 60;
        static final int ElementVariable = 70;

        private IdentifierType() {
            // restrict instantiation
        }
    }

    /**
     * Codes that tell which value array of a ValueArray, such as doubleValue or stringValue, holds
     * the data.
     */
    static final class Storage {
        static final int Handle = 0;
        static final int Double = 1;
        static final int Int = 2;
        static final int Binary = 3;
        static final int String = 4;

        private Storage() {
            // restrict instantiation
        }
    }
}
