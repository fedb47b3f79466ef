/*
 * Names the two functional port kinds, each printing its constant name.
 */
package com.belnozo.model.connection;

public enum FunctionalPortType {
	
	SERVICE_PORT {
		@Override
		public String toString(){
			return "SERVICE_PORT";
		}
	},
	
	HOST_PORT {

		@Override
		public String toString(){
			return "HOST_PORT";
		}
	}
}
