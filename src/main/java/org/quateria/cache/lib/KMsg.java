package org.quateria.cache.lib;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.security.SecureRandom;
import java.util.UUID;

import org.quateria.kalimamq.message.BytesArray;
import org.quateria.kalimamq.message.Header;
import org.quateria.kalimamq.message.KCrc;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.util.Logger;

public class KMsg extends KMessage implements Serializable {
	private static final long serialVersionUID = -2548700841502639498L;

	private static final int KMSG_KEY_MAX = 800; 
	// Frame Indices
	public static final int FRAME_KEY = 3;
	public static final int FRAME_UUID = 4;
	public static final int FRAME_TERM = 5;
	/**
	 * Term of last entries in incremental update.
	 */
	public static final int FRAME_PTERM = 6;
	/**
	 * The sequence of each message is incremental.
	 */
	public static final int FRAME_SEQ = 7;
	/**
	 * Sequence number of previous message for data sync.
	 */
	public static final int FRAME_PREV = 8;
	public static final int FRAME_PROPS = 9;
	public static final int FRAME_BODY = 10;
	/**
	 * Signature frame.
	 */
	public static final int FRAME_SIGN = 11;
	public static final int FRAME_CHECK = 12;
	// Frames
	public static final int KMSG_FRAMES = 13;

	public static final Charset CHARSET=Charset.forName("UTF-8");	
	
    public static final byte[] MESSAGE_SEPARATOR = new byte[0];


	private String key;
	private int props_size;
	public KProps kProps;
	
	/**
	 * Message constructor
	 * @param sequence message sequence
	 */
	public KMsg(long sequence) {
		setFrames( new byte[KMsg.KMSG_FRAMES][]);
		
		// mandatory minimum 
		this.frames[FRAME_TYPE]=new byte[1];
		this.props_size = 0;
		this.kProps=new KProps();
		
		setSequence(sequence);
		setPrevious(-1L);
		setTerm(-1L);
		setPrevTerm(-1L);

		setUUID();
		
	}

	public static KMsg setMessage(KMessage message) {
		// Header size is 4 bytes per frame plus 8. For 13 frames that is 4*(2+13) = 60.
		if(message==null) return null;
		KMsg kmsg=new KMsg(0);
		
		if(kmsg.frames.length>0) {
			Header h=new Header();
			h.setNbFrames(message.frames.length);
			int [] sz=new int [message.frames.length];
			for (int i=0; i<message.frames.length;i++) {
				// Every frame of the source must be non-null, or this throws NullPointerException.
				sz[i]=message.frames[i].length;
			}
			h.setSizes(sz);
			h.setHeaderSize(4*(2+h.getNbFrames()));
			
			kmsg.setHeader(h); 
			// The source frame array is adopted as is, so its frame count may differ from
			// KMSG_FRAMES.
			kmsg.frames=message.getFrames();
			//decode frame uint16 type
			kmsg.setType(message.getType());
			//decode props
			kmsg.decodeProps();
			
		}
		return kmsg;
	}


	/**
	 * @param deviceId device id
	 * @param type message type
	 * @param cachePath cache path
	 * @param key key message
	 * @param value value of message
	 * @param props properties of message
	 * @return message
	 */
	public KMessage getMessage(String deviceId, byte type, String cachePath, String key, byte[] value, KProps props) {
		//DEF MESSAGE
		setProps(props);
		
		setAddress(cachePath);
		setKey(key);
		
		setType(type);
		// Overwrites FRAME_UUID, so any key set earlier through setPublicKey is replaced.
		setUUID();
		setDeviceId(deviceId);
		setBody(value);
		
		
		
		
		//SIGNATURE
		byte[][] signedFrames = new byte[5][];
		// The sign covers address, key, body and props plus 10 random bytes. Two messages with
		// identical content therefore get different signs.
		signedFrames[0] = this.frames[FRAME_ADDRESS];
		signedFrames[1] = this.frames[FRAME_KEY];
		signedFrames[2] = this.frames[FRAME_BODY];
		signedFrames[3] = this.frames[FRAME_PROPS];
		signedFrames[4] =new byte[10];// crc for random
		SecureRandom random = new SecureRandom();
		random.nextBytes(signedFrames[4]);
		KCrc signCRC = new KCrc(signedFrames);
		this.setSign(signCRC.get());
		
		//CHECK
		KCrc crc = new KCrc(this.frames, FRAME_CHECK);
		this.setCheck(crc.get());

		

		setFrames(this.frames);

		constructHeader();

		return this;
	}
	
	
	private void decodeProps() {
		// Props are decoded only when a props frame index exists in the adopted frames.
		if(this.frames.length>FRAME_PROPS) {
			this.kProps.decodeProps(this.frames[FRAME_PROPS]);
			this.props_size=this.frames[FRAME_PROPS].length;
		}
	}
	
	/**
	 * @return copy of this message
	 */
	public KMsg dup() {
		// Every frame must be non-null, so a message with unset frames cannot be copied. The copy
		// gets its own kProps, decoded from the copied props frame.
		KMsg kmsg=new KMsg(0);
		for(int n=0;n<KMsg.KMSG_FRAMES;n++){
			kmsg.frames[n]=new byte[frames[n].length];
			System.arraycopy(frames[n], 0, kmsg.frames[n], 0,frames[n].length);
		}
		kmsg.props_size=this.props_size;
		kmsg.kProps.decodeProps(kmsg.frames[FRAME_PROPS]);
		return kmsg;
	}

	/**
	 * @return CRC64 of all frames
	 */
	public long sign() {
		BytesArray bytearr=new BytesArray();
		
		for(int n=0;n<KMsg.KMSG_FRAMES;n++){
			 bytearr.putBytes(frames[n]);
		}
		return bytearr.crc64();
	}
	
	
	
	
	/**
	 * @return key of message
	 * see setKey and getKey
	 */
	public String getKey() {
		// Decodes at most KMSG_KEY_MAX (800) bytes and caches the string in key, so later calls
		// return the cached value.
		if(key==null) {
			int size=frames[FRAME_KEY].length;
			if(size>KMSG_KEY_MAX) size=KMSG_KEY_MAX;
			byte[] buf=new byte[size];
			System.arraycopy(frames[FRAME_KEY], 0, buf,0,size);
			
			key= new String(buf, CHARSET);
		}
		return key;
	}

	/**
	 * @param key Set key for message
	 * see setKey and getKey
	 */
	public void setKey(String key) {
		byte[] keyBytes=key.getBytes(CHARSET);
		byte[] msg=new byte[keyBytes.length];
		System.arraycopy(keyBytes, 0, msg, 0,keyBytes.length);
		frames[FRAME_KEY]=msg;
		this.key=null;
	}
	
	/**
	 * @param format format string
	 * @param arg object to format in keys 
	 * see setKey and getKey
	 */
	public void fmtKey(String format, Object... arg) {
		this.setKey(String.format(format, arg));
		
	}
	
	/**
	 * @return term of message
	 */
	public long getTerm() {
		assert (frames[FRAME_TERM].length == 8);
		// Big-endian 8-byte long, the ByteBuffer default. The assert only runs with assertions
		// enabled.
		return ByteBuffer.wrap(frames[FRAME_TERM]).getLong();
	}
	
	/**
	 * @param term Set term of message
	 */
	public void setTerm(long term) {
		frames[FRAME_TERM] =ByteBuffer.allocate(8).putLong(term).array();
	}
	

	/**
	 * @return public key
	 */
	@Override
	public String getBase64PublicKey() {
		// Encodes the FRAME_UUID bytes, the same frame that setUUID fills.
		return Base64.getEncoder().encodeToString(frames[FRAME_UUID]);
	}
	
	/**
	 * @param publicKey64 Set public key in message
	 * Example publicKey64=Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
	 */
	public void setPublicKey(String publicKey64) {
		frames[FRAME_UUID] = Base64.getDecoder().decode(publicKey64);
	}
	
	/**
	 * @param deviceId Set device Id in message
	 */
	public void setDeviceId(String deviceId) {
		// Uses the platform default charset, while the other string frames use UTF-8.
		frames[FRAME_DEVICE_ID] = deviceId.getBytes();	
	}
	
	/**
	 * @return sequence of message
	 */
	public long getSequence() {
		assert (frames[FRAME_SEQ].length == 8);
		return ByteBuffer.wrap(frames[FRAME_SEQ]).getLong();
	}

	/**
	 * @param sequence sequence of message
	 */
	public void setSequence(long sequence) {

		frames[FRAME_SEQ] =ByteBuffer.allocate(8).putLong(sequence).array();
	}

	/**
	 * @return body of message
	 */
	public byte[] getBody() {
		return frames[FRAME_BODY];
	}

	/**
	 * @param body Set body of message
	 */
	public void setBody(byte[] body) {
		frames[FRAME_BODY] = body;
	}

	/**
	 * @param format format
	 * @param args format parameters
	 */
	public void fmtBody(String format, Object... args) {
		this.setBody(String.format(format, args).getBytes(CHARSET));
	}

	/**
	 * @return size of message
	 */
	public int size() {
		 return frames[FRAME_BODY].length; 
	}
	
	
	/**
	 * @return UUID generated for the message
	 */
	public byte[] getUUID() {
		return frames[FRAME_UUID];
	}
	
	
	/**
	 * Generate a universal identifier for the message return
	 */
	public void setUUID() {
		UUID uuid = UUID.randomUUID();
		// Stores the 36-character text form of the UUID in UTF-8, not its 16 raw bytes.
		byte[] randm_uuid = uuid.toString().getBytes(CHARSET);
		this.frames[FRAME_UUID]=randm_uuid; // Assign global unique ID
	
	}
	
	/**
	 * @return cache path
	 */
	public String getAddress() {
		return new String(frames[FRAME_ADDRESS], CHARSET);
	} 
	
	/**
	 * @param cachePath  Set cache path in message
	 */
	public void setAddress(String cachePath) {
		byte[] body=cachePath.getBytes(CHARSET);
		byte[] msg=new byte[body.length];
		System.arraycopy(body, 0, msg, 0,body.length);
	
		frames[FRAME_ADDRESS] = msg;
	} 
	


	/**
	 * @param props set properties message
	 */
	public void setProps(byte[] props) {
		if(props!=null) {
			// A fresh KProps replaces the current one, so an object passed to setProps(KProps) is
			// not kept. A null argument leaves the props frame unchanged.
			this.kProps=new KProps();
			this.kProps.decodeProps(props);
			frames[FRAME_PROPS]=props;
			props_size=props.length;
		}
		else {
			System.out.printf("I: KMsg setProps present=false...\n");
		}
	}

	/**
	 * @param props properties of message
	 */
	public void setProps(KProps props) {
		if(props!=null) {
			this.setProps(props.encodeProps());
		}
	}

	/**
	 * @return message properties
	 */
	public KProps getProps() {
		return this.kProps;
	}
	
	/**
	 * @param key property name
	 * @return value of property
	 */
	public String getProp(String key) {
		return kProps.getProp(key);
	}


	/**
	 * @param key property name
	 * @param format property format
	 * @param args property format arguments
	 */
	public void setProp(String key, String format, Object... args) {
		kProps.setProp(key, format, args);
		// Re-encodes after each change so FRAME_PROPS stays in step with kProps.
		setProps(kProps);
	}

	/**
	 * @return check frame of message
	 */
	public byte[] getCheck() {
		return frames[FRAME_CHECK];
	}

	/**
	 * @param check check frame of message
	 */
	public void setCheck(byte[] check) {
		frames[FRAME_CHECK] = check;
	}

	/**
	 * @return sign of message
	 */
	public byte[] getSign() {
		return frames[FRAME_SIGN];
	}

	/**
	 * @param sign sign of message
	 */
	public void setSign(byte[] sign) {
		frames[FRAME_SIGN] = sign;
	}

	/**
	 * @return previous message in stream
	 */
	public long getPrevious() {
		assert (frames[FRAME_PREV].length == 8);
		return ByteBuffer.wrap(frames[FRAME_PREV]).getLong();
	}

	/**
	 * @param prev set sequence of previous message in stream
	 */
	public void setPrevious(long prev) {

		frames[FRAME_PREV] = ByteBuffer.allocate(8).putLong(prev).array();
	}

	/**
	 * @return term of previous message in stream
	 */
	public long getPrevTerm() {
		assert (frames[FRAME_PTERM].length==8);
		return ByteBuffer.wrap(frames[FRAME_PTERM]).getLong();
	}

	/**
	 * @param term term of message
	 */
	public void setPrevTerm(long term) {
		frames[FRAME_PTERM] =ByteBuffer.allocate(8).putLong(term).array();
	}

	/**
	 * @return public key
	 */
	@Override
	public byte[] getPublicKey() {
		return frames[FRAME_UUID];
	}

	/**
	 * @return Size of body
	 */
	public int getBodySize() {
		// Returns -1 when the frame count is not 13, which can happen after setMessage adopts
		// another layout.
		if (this.frames.length == KMSG_FRAMES)
			return frames[FRAME_BODY].length;
		return -1; // size undefined.
	}

	
	/**
	 * @param hash update hash of messages
	 * If message body is empty then you remove the message in hash kvMap or cache
	 */
	public void store(Map<String, KMsg> hash) {
		// An empty body removes the key from the map instead of storing it. A null body throws
		// NullPointerException.
		if (this.size() > 0) {
			hash.put(getKey(), this);
		} else {
			hash.remove(getKey());
		}
	}

	/** 
	 * Dump msg to stderr, for debugging and tracing.
	 */
	public void dump () {
		
		 
		int size = this.size();
		byte[] body = this.getBody();

		System.err.printf("[seq:%d]", this.getSequence());

		System.err.printf("[getKey:%s]", this.getKey());

		System.err.printf("[size:%d] ", size);

		System.err.printf("[");

		for (String prop : kProps.getProps().stringPropertyNames()) {
			System.err.printf("%s=%s;", prop, kProps.getProp(prop));
		}
		System.err.printf("]");

		for (int char_nbr = 0; char_nbr < size; char_nbr++) {
			// The body is printed as two hex digits per byte.
			System.err.printf("%02X", body[char_nbr]);

		}
		System.err.printf("\n");

	}

	public int test (Logger logger,String fileLog, boolean verbose)
	{
		Map <String,KMsg> kvmap=new HashMap<String,KMsg>();
		KMsg kmsg = new KMsg(1);
		
		kmsg.setKey("key");
		kmsg.setUUID();
		kmsg.setBody(("body").getBytes(KMsg.CHARSET));
		
		if(verbose) kmsg.dump ();
		
		kmsg.store(kvmap);
		if(verbose) kmsg.dump ();
		
		assert (kmsg.getKey().equals("key"));

		kmsg.store(kvmap);
		
		kmsg = new KMsg(2);
		
        KProps kProps=new KProps();
        kProps.setProp("prop1","value1");
        kProps.setProp("prop2","value1");
        kProps.setProp("prop2","value2");

        kmsg.setProps(kProps);

		kmsg.setKey("key");
		kmsg.setUUID();
		kmsg.setBody(("body").getBytes(KMsg.CHARSET));
		assert (kProps.getProp("prop2").equals("value2"));

		
		if(verbose) kmsg.dump ();

		assert (kmsg.getKey().equals("key"));

		assert (kProps.getProp("prop2").equals("value2"));

		
		kmsg = null;
		
		return 0;
	}
	
	public String getSubSubPaths() {
		return new String( getFrame(FRAME_ADDRESS), CHARSET);
	}
	
	public String getPubSubPath() {
		return new String( getFrame(FRAME_ADDRESS), CHARSET);
	}

	public String getSnapshotSubPaths() {
		return new String( getFrame(FRAME_ADDRESS), CHARSET);
	}
	public boolean isSnapshotForAllCaches() {
		// Bit 0 of the first key byte. An empty key frame throws ArrayIndexOutOfBoundsException.
		return (this.getFrame(KMsg.FRAME_KEY)[0] & 0x01)==1;
	}
	public boolean isSnapshotFromNotaryNode() {
		// Bit 1 of the first key byte.
		return (this.getFrame(KMsg.FRAME_KEY)[0] & 0x02)==2;
	}
	
	
	public KMessage voteBuilder(byte messageType, String key, String memberName, String currentLeader, boolean myVote,long currentTerm, 
							    long myLastTermSeq, long clusterLastTermSeq ) {
		KProps props= new KProps();
		// An empty leader is stored as a single space.
		if (currentLeader.contentEquals("")) currentLeader=" ";
		props.setProp("currentLeader", currentLeader);
		props.setProp("sumSequences", Long.toString(myLastTermSeq));
		props.setProp("totalSumSequences", Long.toString(clusterLastTermSeq));
		
		this.setTerm(currentTerm);
		this.setProps(props);
		this.setAddress(key);
		this.setKey("/" + memberName);
		this.setType(messageType);
		this.setUUID();
		this.setDeviceId(memberName);
		// The vote is a one-byte body: 1 for yes, 0 for no.
		this.setBody(new byte[] { (byte) (myVote ? 1 : 0)});
		

		// calculate signature
		byte [][] signedFrames=new byte[5][];
		signedFrames[0] =this.frames[FRAME_ADDRESS];
		signedFrames[1] =this.frames[FRAME_KEY];
		signedFrames[2] =this.frames[FRAME_BODY];
		signedFrames[3] =this.frames[FRAME_PROPS];
		signedFrames[4] =new byte[10];// crc for random
		SecureRandom random = new SecureRandom();
		random.nextBytes(signedFrames[4]); 
		KCrc signCRC = new KCrc(signedFrames);
		this.setSign(signCRC.get());
		
		//CHECK
		KCrc crc = new KCrc(this.frames, FRAME_CHECK);
		this.setCheck(crc.get());

		setFrames(this.frames);

		constructHeader();
		return this;
	}
	
}
