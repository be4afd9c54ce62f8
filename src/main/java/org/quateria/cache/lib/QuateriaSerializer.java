/*
 * Converts a KMsg, or a list of them, to and from bytes with standard Java object serialization,
 * so KMsg and everything it references must be Serializable. Each method works on an in-memory
 * buffer and wraps every failure in a RuntimeException, so callers handle no checked exceptions.
 */
package org.quateria.cache.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class QuateriaSerializer {

    public byte[] serialize(KMsg msg) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(msg);
            // Closing flushes the object stream into the buffer before toByteArray reads it.
            out.close();
            return bos.toByteArray();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public KMsg deserialize(byte[] msgByteArray) {

        KMsg msg = null;

        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(msgByteArray);
            ObjectInput in = new ObjectInputStream(bis);
            // Bytes holding another type fail this cast with ClassCastException, which the generic
            // catch below also wraps.
            msg = (KMsg) in.readObject();
            in.close();
            
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
            throw new RuntimeException(e1);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        
        return (msg);
    }
    
    public byte[] serializeArrayList(ArrayList<KMsg> msgList) {
    		try {
	    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    		ObjectOutput out = new ObjectOutputStream(bos);
	    		
	        out.writeObject(msgList);
	        out.close();
	        return bos.toByteArray();
    		}
    		catch (Exception e) {
    			throw new RuntimeException(e);
    		}
    }
    
    @SuppressWarnings("unchecked")
    public ArrayList<KMsg> deserializeArrayList(byte[] listByteArray) {

    		try {
	        ByteArrayInputStream bis = new ByteArrayInputStream(listByteArray);
	        ObjectInput in = new ObjectInputStream(bis);
	        
	        // This cast is unchecked: element types are checked only when each element is used as
	        // a KMsg.
	        ArrayList<KMsg> msgList = (ArrayList<KMsg>) in.readObject();
	        in.close();
	        return(msgList);
    		}
    		catch (Exception e) {
    			throw new RuntimeException(e);
    		}

    }
}
