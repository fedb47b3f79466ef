/*
 * Reads typed values out of an org.json object tree on behalf of records that deserialize
 * themselves. The extractor keeps a current JSON object (m_Active) and a stack of field-name
 * arrays, and each extract call resolves its integer id to a key through the top array before
 * reading that key from the current object. For a nested record it saves the current object, moves
 * to the child object, pushes the record's own name scope and lets the record call back through
 * extractSelf(this), then pops the scope and restores the parent. Each AtomicReference overload
 * delegates to the plain method and also stores the result, and JSON lookup errors are logged and
 * rethrown as RuntimeException.
 */
package com.ixvovex.armi.jsonenc;

import com.ixvovex.armi.BasePacketExtractor;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IRecord;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketExtractor extends BasePacketExtractor  {
    private static Logger logger = LoggerFactory.getLogger(PacketExtractor.class);

    private ICore m_Core; 

    private Packet m_Packet;

    /**
     * Object whose keys every extract call reads; it is swapped to a child object or array element
     * while a nested record extracts itself, and set back to the saved parent afterwards.
     */
    private JSONObject m_Active;

    /**
     * The top entry maps field ids to JSON keys for the record now extracting, so a scope must be
     * entered before the first extract call; otherwise peek throws EmptyStackException, which no
     * catch block here handles.
     */
    private Stack<String[]> m_ScopeStack;

    /**
     * Chooses the wire form that extractByteSequence expects: a Base64 text value when true, a
     * JSON array of numbers when false.
     */
    private boolean bByteSequenceAsBase64String = false; 

    /**
     * The scope stack starts empty; callers push the first scope with enterScope before
     * extracting.
     */
    PacketExtractor(ICore theCore, Packet thePacket, JSONObject active, boolean bByteSequenceAsBase64String){
        m_Core = theCore;
        m_Packet = thePacket;
        m_Active = active;
        m_ScopeStack = new Stack<String[]>();
        this.bByteSequenceAsBase64String = bByteSequenceAsBase64String; 
    }

    @Override
    public ICore getCore(){ return m_Core; }
    @Override
    public IPacket getPacket(){ return m_Packet; }
    @Override
    public void enterScope(String[] scopeArgNames){ m_ScopeStack.push(scopeArgNames); }
    @Override
    public void leaveScope(){ m_ScopeStack.pop(); }

    public String extractString(int id){
        try {
            // The id indexes the top scope's name array; an id past its end throws
            // ArrayIndexOutOfBoundsException, which is not caught, while a missing key raises
            // JSONException and is rethrown as RuntimeException.
            return m_Active.getString(m_ScopeStack.peek()[id]);
        } catch (JSONException ex){
            logger.error("extractString: " + ex);
            throw new RuntimeException("deserialization failed", ex);
        }
    }

    public boolean extractBool(int id){
        try {
            return m_Active.getBoolean(m_ScopeStack.peek()[id]);
        } catch (JSONException ex){
            logger.error("extractBool: " + ex);
            throw new RuntimeException("deserialization failed", ex);
        }
    }

    public byte extractByte(int id){
        try {
            // getInt followed by a narrowing cast keeps only the low 8 bits, so 300 becomes 44 and
            // 255 becomes -1, with no range error.
            return (byte)m_Active.getInt(m_ScopeStack.peek()[id]);
        } catch (JSONException ex){
            logger.error("extractByte: " + ex);
            throw new RuntimeException("deserialization failed", ex);
        }
    }

    public short extractShort(int id){
        try {
            // Same narrowing as extractByte but to 16 bits: 40000 becomes 40000 - 65536 = -25536.
            return (short)m_Active.getInt(m_ScopeStack.peek()[id]);
        } catch (JSONException ex){
            logger.error("extractShort: " + ex);
            throw new RuntimeException("deserialization failed", ex);
        }
    }

    public int extractInt(int id){
        try {
            return m_Active.getInt(m_ScopeStack.peek()[id]);
        } catch (JSONException ex){
            logger.error("extractInt: " + ex);
            throw new RuntimeException("deserialization failed", ex);
        }
    }

    public long extractLong(int id){
        try {
            return m_Active.getLong(m_ScopeStack.peek()[id]);
        } catch (JSONException ex){
            logger.error("extractLong: " + ex);
            throw new RuntimeException("deserialization failed", ex);
        }
    }

    public float extractFloat(int id){
        try {
            // The value is read as a double and rounded to the nearest float, so digits beyond
            // float precision are lost.
            return (float)m_Active.getDouble(m_ScopeStack.peek()[id]);
        } catch (JSONException ex){
            logger.error("extractFloat: " + ex);
            throw new RuntimeException("deserialization failed", ex);
        }
    }

    public double extractDouble(int id){
        try {
            return m_Active.getDouble(m_ScopeStack.peek()[id]);
        } catch (JSONException ex){
            logger.error("extractDouble: " + ex);
            throw new RuntimeException("deserialization failed", ex);
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends IRecord> E extractRecord(int id, Class clazz) {
        try {
            E dest = null;
            // The parent object is saved before descending, so it can be reinstated once the
            // nested record is filled.
            JSONObject prevActive = m_Active;
            m_Active = m_Active.getJSONObject(m_ScopeStack.peek()[id]);
            // Class.newInstance needs an accessible no-argument constructor; both reflection
            // failures are logged and rethrown.
            try { dest = (E)clazz.newInstance(); }
            catch (InstantiationException  ex) {
                logger.error("extractRecord: " + ex);
                throw new RuntimeException("deserialization failed", ex);
            }
            catch (IllegalAccessException ex) {
                logger.error("extractRecord: " + ex);
                throw new RuntimeException("deserialization failed", ex);
            }
            // The record's scope is pushed only after m_Active already points at the child object,
            // so the record's ids resolve against its own keys. If extractSelf throws, the pop and
            // the restore below do not run.
            enterScope(dest.getFieldNameScope());
            dest.extractSelf(this);
            leaveScope();
            m_Active = prevActive;
            return dest;
        } catch (JSONException ex) {
            logger.error("extractRecord: " + ex);
            throw new RuntimeException("deserialization failed", ex);
        }
    }

    public String[] extractStringSequence(int id){
        String[] targetArray = null;
        try {
            JSONArray jsonArray = m_Active.getJSONArray(m_ScopeStack.peek()[id]);
            // The array is sized from the JSON length, so an empty JSON array yields a zero-length
            // array rather than null.
            targetArray = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++)
                targetArray[i] = jsonArray.getString(i);
            return targetArray;
        } catch (JSONException ex){
            logger.error("extractStringSequence: " + ex);
            throw new RuntimeException("deserialization failed", ex);
        }
    }

    public boolean[] extractBoolSequence(int id){
        boolean[] targetArray = null;
        try {
            JSONArray jsonArray = m_Active.getJSONArray(m_ScopeStack.peek()[id]);
            targetArray = new boolean[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++)
                targetArray[i] = jsonArray.getBoolean(i);
            return targetArray;
        } catch (JSONException ex){
            logger.error("extractBoolSequence: " + ex);
            throw new RuntimeException("deserialization failed", ex);
        }
    }

    public byte[] extractByteSequence(int id){
        // Byte sequences are sent either as a Base64 string or as a JSON array of numbers
        if (bByteSequenceAsBase64String) {
            String value = extractString(id); 
            return Base64.getDecoder().decode(value); 
        } else {
            byte[] targetArray = null;
            try {
                JSONArray jsonArray = m_Active.getJSONArray(m_ScopeStack.peek()[id]);
                targetArray = new byte[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++)
                    targetArray[i] = (byte)jsonArray.getInt(i);
                return targetArray;
            } catch (JSONException ex){
                logger.error("extractByteSequence: " + ex);
                throw new RuntimeException("deserialization failed", ex);
            }
        }
    }

    public short[] extractShortSequence(int id){
        short[] targetArray = null;
        try {
            JSONArray jsonArray = m_Active.getJSONArray(m_ScopeStack.peek()[id]);
            targetArray = new short[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++)
                targetArray[i] = (short)jsonArray.getInt(i);
            return targetArray;
        } catch (JSONException ex){
            logger.error("extractShortSequence: " + ex);
            throw new RuntimeException("deserialization failed", ex);
        }
    }

    public int[] extractIntSequence(int id){
        int[] targetArray = null;
        try {
            JSONArray jsonArray = m_Active.getJSONArray(m_ScopeStack.peek()[id]);
            targetArray = new int[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++)
                targetArray[i] = jsonArray.getInt(i);
            return targetArray;
        } catch (JSONException ex){
            logger.error("extractIntSequence: " + ex);
            throw new RuntimeException("deserialization failed", ex);
        }
    }

    public long[] extractLongSequence(int id){
        long[] targetArray = null;
        try {
            JSONArray jsonArray = m_Active.getJSONArray(m_ScopeStack.peek()[id]);
            targetArray = new long[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++)
                targetArray[i] = jsonArray.getLong(i);
            return targetArray;
        } catch (JSONException ex){
            logger.error("extractLongSequence: " + ex);
            throw new RuntimeException("deserialization failed", ex);
        }
    }

    public float[] extractFloatSequence(int id){
        float[] targetArray = null;
        try {
            JSONArray jsonArray = m_Active.getJSONArray(m_ScopeStack.peek()[id]);
            targetArray = new float[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++)
                targetArray[i] = (float)jsonArray.getDouble(i);
            return targetArray;
        } catch (JSONException ex){
            logger.error("extractFloatSequence: " + ex);
            throw new RuntimeException("deserialization failed", ex);
        }
    }

    public double[] extractDoubleSequence(int id){
        double[] targetArray = null;
        try {
            JSONArray jsonArray = m_Active.getJSONArray(m_ScopeStack.peek()[id]);
            targetArray = new double[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++)
                targetArray[i] = jsonArray.getDouble(i);
            return targetArray;
        } catch (JSONException ex){
            logger.error("extractDoubleSequence: " + ex);
            throw new RuntimeException("deserialization failed", ex);
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends IRecord> List<E> extractRecordSequence(int id, Class clazz) {
        // The result list gets one record per JSON array element, in array order.
        List<E> recordList = new ArrayList<E>();
        try {
            JSONArray jsonArray = m_Active.getJSONArray(m_ScopeStack.peek()[id]);
            // The parent object is saved once before the loop; each pass points m_Active at
            // element i and the saved object is restored only after the last element.
            JSONObject prevActive = m_Active;
            for (int i = 0; i < jsonArray.length(); i++) {
                E specificRecordInstance = null;
                try { specificRecordInstance = (E)clazz.newInstance(); }
                catch (InstantiationException ex) {
                    logger.error("extractRecordSequence: " + ex);
                    throw new RuntimeException("deserialization failed", ex);
                }
                catch (IllegalAccessException ex) {
                    logger.error("extractRecordSequence: " + ex);
                    throw new RuntimeException("deserialization failed", ex);
                }
                // Because the list starts empty and one record is added per pass, get(i) below
                // returns the record just added.
                recordList.add(specificRecordInstance);
                // Each element must itself be a JSON object; a number or string there raises
                // JSONException.
                m_Active = jsonArray.getJSONObject(i);
                enterScope(recordList.get(i).getFieldNameScope());
                recordList.get(i).extractSelf(this);
                leaveScope();
            }
            m_Active = prevActive;
            return recordList;
        } catch (JSONException ex){
            logger.error("extractRecordSequence: " + ex);
            throw new RuntimeException("deserialization failed", ex);
        }
    }

    @Override
    public String extractString(int id, AtomicReference<String> refValue) {
        // A null reference falls back to the plain read; otherwise the value is stored in the
        // reference and read back from it.
        if (refValue == null)
            return extractString(id);
        refValue.set(extractString(id));
        return refValue.get();
    }

    @Override
    public boolean extractBool(int id, AtomicReference<Boolean> refValue) {
        if (refValue == null)
            return extractBool(id);
        refValue.set(extractBool(id));
        return refValue.get();
    }

    @Override
    public byte extractByte(int id, AtomicReference<Byte> refValue) {
        if (refValue == null)
            return extractByte(id);
        refValue.set(extractByte(id));
        return refValue.get();
    }

    @Override
    public short extractShort(int id, AtomicReference<Short> refValue) {
        if (refValue == null)
            return extractShort(id);
        refValue.set(extractShort(id));
        return refValue.get();
    }

    @Override
    public int extractInt(int id, AtomicReference<Integer> refValue) {
        if (refValue == null)
            return extractInt(id);
        refValue.set(extractInt(id));
        return refValue.get();
    }

    @Override
    public long extractLong(int id, AtomicReference<Long> refValue) {
        if (refValue == null)
            return extractLong(id);
        refValue.set(extractLong(id));
        return refValue.get();
    }

    @Override
    public float extractFloat(int id, AtomicReference<Float> refValue) {
        if (refValue == null)
            return extractFloat(id);
        refValue.set(extractFloat(id));
        return refValue.get();
    }

    @Override
    public double extractDouble(int id, AtomicReference<Double> refValue) {
        if (refValue == null)
            return extractDouble(id);
        refValue.set(extractDouble(id));
        return refValue.get();
    }

    @Override
    public <E extends IRecord> E extractRecord(int id, E refValue, Class clazz) {
        // With no existing record a new instance is built; otherwise the caller's record is filled
        // in place, keeping any fields its extractSelf does not set.
        if (refValue == null)
            return extractRecord(id, clazz);
        try {
            JSONObject prevActive = m_Active;
            // Same descent as the creating extractRecord: save the parent, move to the child
            // object, then push the record's scope.
            m_Active = m_Active.getJSONObject(m_ScopeStack.peek()[id]);
            enterScope(refValue.getFieldNameScope());
            refValue.extractSelf(this);
            leaveScope();
            m_Active = prevActive;
            return refValue;
        } catch (JSONException ex) {
            logger.error("extractRecord: " + ex);
            throw new RuntimeException("deserialization failed", ex);
        }
    }

    @Override
    public String[] extractStringSequence(int id, AtomicReference<String[]> refValue) {
        if (refValue == null)
            return extractStringSequence(id);
        refValue.set(extractStringSequence(id));
        return refValue.get();
    }

    @Override
    public boolean[] extractBoolSequence(int id, AtomicReference<boolean[]> refValue) {
        if (refValue == null)
            return extractBoolSequence(id);
        refValue.set(extractBoolSequence(id));
        return refValue.get();
    }

    @Override
    public byte[] extractByteSequence(int id, AtomicReference<byte[]> refValue) {
        // Delegates to extractByteSequence, so the Base64 or number-array choice applies here too.
        if (refValue == null)
            return extractByteSequence(id);
        refValue.set(extractByteSequence(id));
        return refValue.get();
    }

    @Override
    public short[] extractShortSequence(int id, AtomicReference<short[]> refValue) {
        if (refValue == null)
            return extractShortSequence(id);
        refValue.set(extractShortSequence(id));
        return refValue.get();
    }

    @Override
    public int[] extractIntSequence(int id, AtomicReference<int[]> refValue) {
        if (refValue == null)
            return extractIntSequence(id);
        refValue.set(extractIntSequence(id));
        return refValue.get();
    }

    @Override
    public long[] extractLongSequence(int id, AtomicReference<long[]> refValue) {
        if (refValue == null)
            return extractLongSequence(id);
        refValue.set(extractLongSequence(id));
        return refValue.get();
    }

    @Override
    public float[] extractFloatSequence(int id, AtomicReference<float[]> refValue) {
        if (refValue == null)
            return extractFloatSequence(id);
        refValue.set(extractFloatSequence(id));
        return refValue.get();
    }

    @Override
    public double[] extractDoubleSequence(int id, AtomicReference<double[]> refValue) {
        if (refValue == null)
            return extractDoubleSequence(id);
        refValue.set(extractDoubleSequence(id));
        return refValue.get();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E extends IRecord> List<E> extractRecordSequence(int id, List<E> refValue, Class clazz) {
        // A null list falls back to building a fresh list.
        if (refValue == null)
            return extractRecordSequence(id, clazz);
        // The caller's list is emptied first so that index i again names the record added in pass
        // i; any earlier contents are discarded, not reused.
        refValue.clear();
        try {
            JSONArray jsonArray = m_Active.getJSONArray(m_ScopeStack.peek()[id]);
            JSONObject prevActive = m_Active;
            for (int i = 0; i < jsonArray.length(); i++) {
                E specificRecordInstance = null;
                try { specificRecordInstance = (E)clazz.newInstance(); }
                catch (InstantiationException ex) {
                    logger.error("extractRecordSequence: " + ex);
                    throw new RuntimeException("deserialization failed", ex);
                }
                catch (IllegalAccessException ex) {
                    logger.error("extractRecordSequence: " + ex);
                    throw new RuntimeException("deserialization failed", ex);
                }
                // New instances are always created, even when the list held records before clear.
                refValue.add(specificRecordInstance);
                m_Active = jsonArray.getJSONObject(i);
                // get(i) relies on the clear above; without it, i would point at an old element.
                enterScope(refValue.get(i).getFieldNameScope());
                refValue.get(i).extractSelf(this);
                leaveScope();
            }
            m_Active = prevActive;
            return refValue;
        } catch (JSONException ex) {
            logger.error("extractRecordSequence: " + ex);
            throw new RuntimeException("deserialization failed", ex);
        }
    }


	// Recursively turns JSON arrays into Object arrays; other values are returned unchanged
	private Object 		getAny(Object jsonObj) {
		try {
		 	Object any = jsonObj;
		 	Class clazz = any.getClass();
		 	// The class must equal JSONArray exactly, so a JSONObject or scalar comes back
		 	// unchanged. Nested arrays turn into nested Object[]: an array holding a number and a
		 	// two-element array becomes an Object[] of length 2 whose second entry is an Object[]
		 	// of length 2.
		 	if (clazz.equals(JSONArray.class)) {
			 	JSONArray jsonArray = (JSONArray) any;
			 	Object[] objArray = new Object[jsonArray.length()];
			 	for(int i = 0; i < objArray.length; i++) {
					// The recursion has no depth limit, so nesting depth follows the input.
					objArray[i] = getAny(jsonArray.get(i));
			 	} 
		 	    any = objArray; 
	 		}
		 	return any;
		} catch (JSONException ex){
			logger.error("extractAny: " + ex);
			throw new RuntimeException("deserialization failed", ex);
		}
	}

	@Override
	public Object extractAny(int id, AtomicReference<Object> refValue) {
		try {
			// The raw value is read without type conversion; a JSON null arrives as the org.json
			// null sentinel, and a missing key raises JSONException.
			Object obj = m_Active.get(m_ScopeStack.peek()[id]);
			if (refValue != null){
				refValue.set(getAny(obj));
				return refValue.get();
			} else {
				return getAny(obj);
			}
		} catch (JSONException ex) {
			logger.error("extractAny: " + ex);
			throw new RuntimeException("deserialization failed", ex);
		} 
	}

	@Override
	public Object[] extractAnySequence(int id,AtomicReference<Object[]> refValue) {
		try {
			JSONArray jsonArray = m_Active.getJSONArray(m_ScopeStack.peek()[id]);
			if (refValue != null){
				// The cast holds because getAny, given a JSONArray, always returns an Object[]; a
				// non-array value under the key already failed in getJSONArray.
				refValue.set((Object[])getAny(jsonArray));
				return refValue.get();
			} else {
				return (Object[])getAny(jsonArray);
			}
		} catch (JSONException ex) {
			// This method shares extractAny's log prefix, so log lines alone do not tell the two
			// apart.
			logger.error("extractAny: " + ex);
			throw new RuntimeException("deserialization failed", ex);
		} 
	}

}
