/*
 * Encodes a record tree into org.json objects by serving as the callback target of each record's
 * insertSelf. Every insert method takes a field id and looks it up in the field-name array on top
 * of the scope stack to get the JSON key, then writes into m_Active. Nested records and record
 * lists swap in a fresh object and push the child's names. The child fills that object, then the
 * parent is restored and the child is attached under the parent's key. JSON failures are logged
 * and rethrown as RuntimeException with the cause kept.
 */
package com.ixvovex.armi.jsonenc;

import com.ixvovex.armi.BasePacketInserter;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IRecord;

import java.util.Base64;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketInserter extends BasePacketInserter
{
    private static Logger logger = LoggerFactory.getLogger(PacketInserter.class);
    
    private ICore m_Core;
    private Packet m_Packet;
    /**
     * Object that receives the next inserted value; it is replaced only for as long as a nested
     * record is being written.
     */
    private JSONObject m_Active;
    /**
     * One field-name array per record level, indexed by field id. An insert needs a scope already
     * pushed, since peek on an empty Stack throws EmptyStackException, and id must be a valid
     * index into the top array.
     */
    private Stack<String[]> m_ScopeStack;
    /**
     * When true, byte arrays are written as a Base64 string; when false, as a JSON array of
     * numbers.
     */
    private boolean bByteSequenceAsBase64String;

    /**
     * The scope stack starts empty, so enterScope must run before the first insert.
     */
    PacketInserter(ICore theCore, Packet thePacket, JSONObject active, boolean bByteSequenceAsBase64String) {
        this.m_Core = theCore;
        this.m_Packet = thePacket;
        this.m_Active = active;
        this.m_ScopeStack = new Stack<String[]>();
        this.bByteSequenceAsBase64String = bByteSequenceAsBase64String;
    }

    public ICore getCore() {
        return m_Core;
    }

    public IPacket getPacket() {
        return m_Packet;
    }

    /**
     * Must be paired with leaveScope so later inserts at the outer level resolve ids against the
     * outer names again.
     */
    public void enterScope(String[] scopeArgNames) {
        m_ScopeStack.push(scopeArgNames);
    }

    public void leaveScope() {
        m_ScopeStack.pop();
    }

    /**
     * With scope {"a","b"} and id 1 the value goes under "b"; inserting the same id twice replaces
     * the earlier value.
     */
    public void insertString(int id, String val) {
        try {
            m_Active.put(m_ScopeStack.peek()[id], val);
        } catch (JSONException ex) {
            // Logged, then rethrown unchecked with the JSONException as cause, as every insert
            // method here does.
            logger.error("insertString: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    public void insertBool(int id, boolean bln) {
        try {
            m_Active.put(m_ScopeStack.peek()[id], bln);
        } catch (JSONException ex) {
            logger.error("insertBool: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    public void insertByte(int id, byte bt) {
        try {
            m_Active.put(m_ScopeStack.peek()[id], bt);
        } catch (JSONException ex) {
            logger.error("insertBool: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    public void insertShort(int id, short s) {
        try {
            m_Active.put(m_ScopeStack.peek()[id], s);
        } catch (JSONException ex) {
            logger.error("insertShort: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    public void insertInt(int id, int val) {
        try {
            m_Active.put(m_ScopeStack.peek()[id], val);
        } catch (JSONException ex) {
            logger.error("insertInt: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    public void insertLong(int id, long val) {
        try {
            m_Active.put(m_ScopeStack.peek()[id], val);
        } catch (JSONException ex) {
            logger.error("insertLong: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    public void insertFloat(int id, float f) {
    	try {
            // The float is widened to double first, so 0.1f is stored as 0.10000000149011612.
            m_Active.put(m_ScopeStack.peek()[id], (double)f);
        } catch (JSONException ex) {
            logger.error("insertFloat: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    public void insertDouble(int id, double d) {
    	try {
            m_Active.put(m_ScopeStack.peek()[id], d);
        } catch (JSONException ex) {
            logger.error("insertDouble: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    /**
     * Writes a nested record as a child object under key id of the current (parent) scope.
     */
    public void insertRecord(int id, IRecord src) {
        try {
        	JSONObject prevActive = m_Active;

        	m_Active = new JSONObject();
            enterScope(src.getFieldNameScope());
            // The record calls back into this inserter, so its values land in the new object and
            // use its own field names.
            src.insertSelf(this);
            leaveScope();

            // leaveScope has already run, so peek returns the parent's names and id is resolved at
            // the parent level.
            prevActive.put(m_ScopeStack.peek()[id], m_Active);

            // Restores the parent so later inserts at this level go into it again.
            m_Active = prevActive;
        } catch (JSONException ex) {
            logger.error("insertRecord: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    public void insertStringSequence(int id, String[] list) {
        try {
			JSONArray jsonArray = new JSONArray();
			// Copies element by element at the same indexes; an empty array gives an empty JSON
			// array.
			for (int i=0; i<list.length; i++) {
				jsonArray.put(i, list[i]);
			}
            m_Active.put(m_ScopeStack.peek()[id], jsonArray);
        } catch (JSONException ex) {
            logger.error("insertStringSequence: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    public void insertBoolSequence(int id, boolean[] list) {
        try {
			JSONArray jsonArray = new JSONArray();
			for (int i=0; i<list.length; i++) {
				jsonArray.put(i, list[i]);
			}
            m_Active.put(m_ScopeStack.peek()[id], jsonArray);
        } catch (JSONException ex) {
            logger.error("insertBoolSequence: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    public void insertByteSequence(int id, byte[] list) {
    	// With Base64 on, {1, 2, 3} becomes the string "AQID", stored through insertString under
    	// the same key.
    	if (bByteSequenceAsBase64String) {
            byte[] encodedBytes = Base64.getEncoder().encode(list);
            String value = new String(encodedBytes);
    		insertString(id, value);
    	}  else {
        	try {
    			JSONArray jsonArray = new JSONArray();
    			// Each byte keeps its signed value, so 0xFF is written as -1.
    			for (int i=0; i<list.length; i++) {
    				jsonArray.put(i, list[i]);
    			}
                m_Active.put(m_ScopeStack.peek()[id], jsonArray);
            } catch (JSONException ex) {
            	logger.error("insertBoolSequence: " + ex);
                throw new RuntimeException("serialization failed", ex);
            }
        }
    }

    public void insertShortSequence(int id, short[] list) {
        try {
			JSONArray jsonArray = new JSONArray();
			for (int i=0; i<list.length; i++) {
				jsonArray.put(i, list[i]);
			}
            m_Active.put(m_ScopeStack.peek()[id], jsonArray);
        } catch (JSONException ex) {
            logger.error("insertShortSequence: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    public void insertIntSequence(int id, int[] list) {
        try {
			JSONArray jsonArray = new JSONArray();
			for (int i=0; i<list.length; i++) {
				jsonArray.put(i, list[i]);
			}
	        m_Active.put(m_ScopeStack.peek()[id], jsonArray);
	    } catch (JSONException ex) {
	        logger.error("insertIntSequence: " + ex);
	        throw new RuntimeException("serialization failed", ex);
	    }
    }

    public void insertLongSequence(int id, long[] list) {
        try {
			JSONArray jsonArray = new JSONArray();
			for (int i=0; i<list.length; i++) {
				jsonArray.put(i, list[i]);
			}
            m_Active.put(m_ScopeStack.peek()[id], jsonArray);
        } catch (JSONException ex) {
            logger.error("insertLongSequence: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    public void insertFloatSequence(int id, float[] list) {
        try {
			JSONArray jsonArray = new JSONArray();
			for (int i=0; i<list.length; i++) {
				jsonArray.put(i, (double)list[i]);
			}
            m_Active.put(m_ScopeStack.peek()[id], jsonArray);
        } catch (JSONException ex) {
            logger.error("insertFloatSequence: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    public void insertDoubleSequence(int id, double[] list) {
        try {
			JSONArray jsonArray = new JSONArray();
			for (int i=0; i<list.length; i++) {
				jsonArray.put(i, list[i]);
			}
            m_Active.put(m_ScopeStack.peek()[id], jsonArray);
        } catch (JSONException ex) {
            logger.error("insertStringSequence: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    /**
     * Each record becomes its own JSON object in an array stored under key id; an empty list gives
     * an empty array.
     */
    public void insertRecordSequence(int id, List<? extends IRecord> list) {
        try {
        	JSONArray jsonArray = new JSONArray();
        	JSONObject prevActive = m_Active;

        	for (int i=0; i<list.size(); i++) {
            	IRecord src = list.get(i);
            	
            	// A new object for each element keeps each record's fields apart.
            	m_Active = new JSONObject();
                enterScope(src.getFieldNameScope());
                src.insertSelf(this);
                leaveScope();
                
                jsonArray.put(i, m_Active);
			}
            
            // The parent is restored after the loop; each element's scope is already popped, so id
            // resolves against the parent scope.
            m_Active = prevActive;
            m_Active.put(m_ScopeStack.peek()[id], jsonArray);
        } catch (JSONException ex) {
            logger.error("insertRecordSequence: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    /**
     * The value goes to JSONObject.put as is, so how it is written depends on how that library
     * treats its type.
     */
    public void insertAny(int id, Object val) {
        try {
            m_Active.put(m_ScopeStack.peek()[id], val);
        } catch (JSONException ex) {
            logger.error("insertAny: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    /**
     * The array is handed over as a single value, without the element-by-element copy the typed
     * sequence methods make.
     */
    public void insertAnySequence(int id, Object[] val) {
        try {
            m_Active.put(m_ScopeStack.peek()[id], val);
        } catch (JSONException ex) {
            logger.error("insertAny: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

}
