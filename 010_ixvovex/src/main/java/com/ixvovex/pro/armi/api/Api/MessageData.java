/*
 * A record of a message id, a byte body and integer flags that can read itself from a packet and
 * write itself to one. Both extractSelf and insertSelf enter the field-name scope from
 * MessageDataIds. They then handle the three fields in the same order with the same ids, and leave
 * the scope. toString builds JSON-like text that summarizes the body by its length.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;

public class MessageData
implements IRecord
{
        /**
         * The defaults keep all fields non-null until extractSelf replaces them.
         */
        public MessageId messageId = new MessageId();
        public byte[] messageBody = new byte[] {} ;
        public int flags = 0 ;

		@Override 
		public void extractSelf(IPacketExtractor pe)
		{
			pe.enterScope(getFieldNameScope());	
               // The field order and ids here must match insertSelf. All three fields are
               // overwritten with whatever the extractor returns.
               this.messageId = pe.extractRecord(MessageDataIds.Field.ID.messageId, null, MessageId.class);
               this.messageBody = pe.extractByteSequence(MessageDataIds.Field.ID.messageBody, null);
               this.flags = pe.extractInt(MessageDataIds.Field.ID.flags, null);
			pe.leaveScope();
		}
		
		@Override 
		public void insertSelf(IPacketInserter pi)
		{
			// Enter and leave must stay paired around the inserts, just as they are in
			// extractSelf.
			pi.enterScope(getFieldNameScope());
               pi.insertRecord(MessageDataIds.Field.ID.messageId, this.messageId);
               pi.insertByteSequence(MessageDataIds.Field.ID.messageBody, this.messageBody);
               pi.insertInt(MessageDataIds.Field.ID.flags, this.flags);
			pi.leaveScope();
		}
		
		@Override 
		public String[] getFieldNameScope()
		{
			return MessageDataIds.Field.Names;
		}
		
		@Override 
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			     sb.append("\"messageId\" : ");
			     sb.append((this.messageId != null ? this.messageId.toString() : "null"));
			     sb.append(", ");
			     sb.append("\"messageBody\" : ");
			     // The body bytes are never printed. For example, a 5-byte body prints as {
			     // "length" : 5, "bytes" : "..."}.
			     if(this.messageBody==null) {
			         sb.append("null");
			     } else {
			         sb.append("{ \"length\" : ");
			         sb.append("" + this.messageBody.length);
			         sb.append(", \"bytes\" : \"...\"}");
			     }
			     sb.append(", ");
			     sb.append("\"flags\" : ");
			     sb.append("" + this.flags);
			sb.append("}");
			return sb.toString();
		}
} // Class
