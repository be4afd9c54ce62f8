/*
 * Runs one messaging node that is both a server and a client. It accepts peers through an
 * NioServer and opens an NioClient to each notary in a comma-separated host:port list.
 * Constructors load the device id, the RSA key pair and the configuration, and build the worker
 * and server without starting them; connect() wires the callbacks and starts the threads. Incoming
 * bytes go through handleRead into NodeWorker.dataReceived. Outgoing messages are AES-encrypted
 * per peer: notary clients use their own sessionKey and IV, and server-side peers use the key and
 * IV that joinRes stores under their device id. A peer without a key is disconnected instead of
 * being sent to.
 */
package org.quateria.kalimamq.nodelib;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.quateria.kalimamq.message.BytesArray;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.netlib.NioServer;
import org.quateria.util.Logger;
import org.quateria.util.crypto.KKeyStore;
import org.quateria.util.crypto.aes.AESKeyGenerator;
import org.quateria.util.crypto.rsa.RSAUtil;

/**
 * Holds a node's identity (site, zone, name, host, port), its connection tables and its subscriber
 * table; equality depends only on host and port.
 */
public class Node {

    private NioServer nioServer;
    private SocketChannel socketChannel;
    private String nodeName;
    /**
     * Outbound clients to notary nodes. The value is false when a client is registered or reported
     * disconnected, and true after clientConnected; every broadcast to notaries walks the keys of
     * this map.
     */
    private ConcurrentHashMap<NioClient,Boolean> clientsOfNotary;
    public String hostName;
    public int serverPort;
    private NodeWorker nodeWorker;
    private DataStore dataStore;
    private String siteName, zoneName;
    /**
     * Connection states reported to CloneCallback.onConnectionChanged; within this class only
     * CLIENT_STATUS_DISCONNECTED is sent, from disconnectFrom.
     */
    public static final int CLIENT_STATUS_DISCONNECTED=100,
            CLIENT_STATUS_CONNECTING=101,
            CLIENT_STATUS_AUTHENTICATING=102,
            CLIENT_STATUS_CONNECTED=103,
            CLIENT_STATUS_CONN_FAILED=104,
            CLIENT_STATUS_AUTH_FAILED=105;
    /**
     * Maps a cache path to the server-side channels subscribed to it; pubToSubscribers reads it
     * and handleConnectionClose rebuilds every queue without the closed channel.
     */
    public ConcurrentHashMap<String,ConcurrentLinkedQueue<SocketChannel>> subscribersMap;
    public ConcurrentHashMap<String,List<String>> subscribersAllowedMap;
    public ConcurrentHashMap<String,List<String>> publishersAllowedMap;
    private ServerCallback serverCallBack;
    private ClientCallback clientCallBack;
    private CloneCallback cloneCallback;
    private String notariesList;
    private String [] notaries;
    private Logger logger;
    private boolean notaryNode;
    /**
     * Per-cache sync flags read by isNotSyncing; the setter replaces the whole map, so any
     * reference to the old map no longer sees updates.
     */
    private ConcurrentHashMap<String, Boolean> syncingKCaches;
    /**
     * Overwritten from the configuration in the full constructors and sent as decimal text in
     * every SUB message, e.g. -1 becomes the bytes "-1".
     */
    private int watchdog=-1;
    public static int KEEPALIVE_INTERVAL=3000;
    public String deviceId;
    private String serialId;
    public String publicKey;
    public String privateKey;
    /**
     * Key handed to KKeyStore by setDevId to open the stored deviceID entry; it must stay the same
     * across runs for that entry to be read back.
     */
    private final byte [] key =
            {
                    (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
                    (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00
            };
    public LoadConfig loadConfig;

    /**
     * Builds a full node from configuration. The device id comes from the key store, and an RSA
     * key-pair file set is generated under the files path and read back as strings. The worker and
     * server are created here but not started. Any failure is logged and rethrown as
     * IllegalStateException, so a half-built Node is never returned.
     */
    public Node (LoadConfig loadConfig){
        try {
            this.logger=loadConfig.getLogger();
            this.loadConfig=loadConfig;
            // Decoded with the platform default charset; if setDevId returns null, the String
            // constructor throws NullPointerException, which the catch turns into
            // IllegalStateException.
            this.deviceId=new String(setDevId(loadConfig,key));
            this.watchdog=loadConfig.getWatchdog();
            this.notaryNode=false;
            this.socketChannel = SocketChannel.open();
            this.serverPort=loadConfig.getServerPort();
            this.nodeName=loadConfig.getNodeName();
            this.serialId=loadConfig.getSerialId();
            this.notariesList = loadConfig.getNotariesList();
            this.clientsOfNotary =new ConcurrentHashMap<>();
            this.subscribersAllowedMap=new ConcurrentHashMap<>();
            this.publishersAllowedMap=new ConcurrentHashMap<>();
            this.subscribersMap=new ConcurrentHashMap<>();
            this.siteName=loadConfig.getSiteName();
            this.zoneName=loadConfig.getZone();
            this.syncingKCaches=new ConcurrentHashMap<>();
            // NodeWorker and NioServer both get a reference to this node, so their threads must
            // not start before the fields they read are set; connect() starts them.
            this.nodeWorker=new NodeWorker(this);
            this.nioServer = new NioServer(this.serverPort,this);
            RSAUtil.generateKeyPairFiles(loadConfig.getFilesPath());
            this.publicKey=RSAUtil.readPublicKeyFromFile(loadConfig.getFilesPath());
            this.privateKey=RSAUtil.readPrivateKeyFromFile(loadConfig.getFilesPath());
        } catch (Exception e) {
            logger.log_srvMsg("QuateriaMQ","Node",Logger.ERR,"init Exception");
            logger.log_srvMsg("QuateriaMQ","Node",Logger.ERR,e);
            throw new IllegalStateException("Node init failed", e);
        }
    }

    /**
     * Same wiring as the configuration-only constructor, but the device id and the Base64 key
     * strings come from the caller, so neither the key store nor the RSA files are touched.
     */
    public Node (LoadConfig loadConfig, String devId,String publicKey,String privateKey){
        try {
            this.logger=loadConfig.getLogger();
            this.loadConfig=loadConfig;
            this.deviceId=devId;
            this.watchdog=loadConfig.getWatchdog();
            this.notaryNode=false;
            this.socketChannel = SocketChannel.open();
            this.serverPort=loadConfig.getServerPort();
            this.nodeName=loadConfig.getNodeName();
            this.serialId=loadConfig.getSerialId();
            this.notariesList = loadConfig.getNotariesList();
            this.clientsOfNotary =new ConcurrentHashMap<>();
            this.subscribersAllowedMap=new ConcurrentHashMap<>();
            this.publishersAllowedMap=new ConcurrentHashMap<>();
            this.subscribersMap=new ConcurrentHashMap<>();
            this.siteName=loadConfig.getSiteName();
            this.zoneName=loadConfig.getZone();
            this.syncingKCaches=new ConcurrentHashMap<>();
            this.nodeWorker=new NodeWorker(this);
            this.nioServer = new NioServer(this.serverPort,this);
            this.publicKey=publicKey;
            this.privateKey=privateKey;
        } catch (Exception e) {
            logger.log_srvMsg("QuateriaMQ","Node",Logger.ERR,"init Exception");
            logger.log_srvMsg("QuateriaMQ","Node",Logger.ERR,e);
            throw new IllegalStateException("Node init failed", e);
        }
    }

    /**
     * Same as the configuration-only constructor but with an explicit notary flag; a notary node
     * also starts the server watchdog in connect().
     */
    public Node (LoadConfig loadConfig,boolean notaryNode) {
        try{
            this.logger=loadConfig.getLogger();
            this.loadConfig=loadConfig;
            this.deviceId=new String(setDevId(loadConfig,key));
            this.watchdog=loadConfig.getWatchdog();
            this.notaryNode=notaryNode;
            this.socketChannel = SocketChannel.open();
            this.serverPort=loadConfig.getServerPort();
            this.nodeName=loadConfig.getNodeName();
            this.notariesList = loadConfig.getNotariesList();
            this.clientsOfNotary =new ConcurrentHashMap<>();
            this.serialId=loadConfig.getSerialId();
            this.subscribersAllowedMap=new ConcurrentHashMap<>();
            this.publishersAllowedMap=new ConcurrentHashMap<>();
            this.subscribersMap=new ConcurrentHashMap<>();
            this.siteName=loadConfig.getSiteName();
            this.zoneName=loadConfig.getZone();
            this.syncingKCaches=new ConcurrentHashMap<>();
            this.nodeWorker=new NodeWorker(this);
            this.nioServer = new NioServer(this.serverPort,this);
            RSAUtil.generateKeyPairFiles(loadConfig.getFilesPath());
            this.publicKey=RSAUtil.readPublicKeyFromFile(loadConfig.getFilesPath());
            this.privateKey=RSAUtil.readPrivateKeyFromFile(loadConfig.getFilesPath());
        } catch (Exception e) {
            logger.log_srvMsg("QuateriaMQ","Node",Logger.ERR,"init Exception notaryNode="+notaryNode);
            logger.log_srvMsg("QuateriaMQ","Node",Logger.ERR,e);
            throw new IllegalStateException("Node init failed", e);
        }
    }

    /**
     * Describes a remote peer from an accepted channel, taking the host address and port from the
     * channel's remote socket. The worker, server and maps stay null, so this object serves
     * identity and equality, not messaging.
     */
    public Node(String nodeName,SocketChannel channel,Logger logger) throws IOException {
        this.notaryNode=false;
        this.nodeName=nodeName;
        this.hostName=channel.socket().getInetAddress().getHostAddress();
        this.serverPort=channel.socket().getPort();
        this.socketChannel=channel;
        this.logger=logger;
    }

    /**
     * Parses the flat object that toJSON writes. It strips the first and last characters, deletes
     * every double quote, splits on commas and then splits each pair at its first colon. For
     * example {"nodeName":"n1","serverPort":"9000"} becomes nodeName:n1,serverPort:9000, giving
     * nodeName n1 and serverPort 9000. Unknown keys such as devId are ignored, and a value holding
     * a comma or quote does not survive the round trip.
     */
    public Node(String gsonObject){
        gsonObject=gsonObject.substring(1, gsonObject.length()-1);
        gsonObject=gsonObject.replaceAll("\"","");
        String [] listOfArguments = gsonObject.split(",");
        for( String s: listOfArguments ){
            // The limit of 2 keeps any later colons in the value, so hostName:a:b yields the value
            // a:b.
            String [] values = s.split(":", 2);
            switch ( values[0] ) {
                case "siteName":
                    siteName=values[1];
                    break;
                case "zoneName":
                    zoneName=values[1];
                    break;
                case "nodeName":
                    nodeName=values[1];
                    break;
                case "hostName":
                    hostName=values[1];
                    break;
                case "serverPort":
                    serverPort=Integer.parseInt(values[1]);
                    break;
                case "isNotary":
                    // Any value other than true, in any letter case, leaves the node marked as not
                    // a notary.
                    if( values[1].equalsIgnoreCase("true") )
                        notaryNode=true;
                    else
                        notaryNode=false;
                    break;
            }
        }
    }

    /**
     * Sets up the node. The callbacks go to the worker before its thread starts, so the first
     * message it handles already sees them. Then the server and worker threads start, a notary
     * node also starts the watchdog, and one client is opened per notary entry. A bad port or an
     * I/O failure for one notary is logged and the loop goes on to the next.
     */
    public void connect (ServerCallback serverCallBack, ClientCallback clientCallBack, CloneCallback cloneCallback) throws IOException {
        this.serverCallBack=serverCallBack;
        this.clientCallBack=clientCallBack;
        this.cloneCallback=cloneCallback;
        this.nodeWorker.setClientCallBack(clientCallBack);
        this.nodeWorker.setCloneCallback(cloneCallback);
        this.nodeWorker.setServerCallBack(serverCallBack);
        // This local address is what toJSON publishes and what equals and hashCode compare.
        hostName = InetAddress.getLocalHost().getHostAddress();
        new Thread(this.nioServer).start();
        new Thread(this.nodeWorker).start();
        if(this.isNotaryNode())
            this.nioServer.runWatchdog();
        // A null list means no notaries, so a client-only node or a standalone notary opens no
        // outbound connections.
        if(notariesList==null)
            notaries = new String[0];
        else
            notaries = notariesList.split(",");
        for (int i = 0; i < notaries.length; i++) {
            String[] host=notaries[i].split(":");
            try {
                this.connect(host[0],Integer.parseInt(host[1]));
            } catch(NumberFormatException e){
                logger.log_srvMsg("QuateriaMQ","Node",Logger.ERR,"connect NumberFormatException host="+Arrays.toString(host));
                logger.log_srvMsg("QuateriaMQ","Node",Logger.ERR,e);
            }catch (IOException e){
                logger.log_srvMsg("QuateriaMQ","Node",Logger.ERR,"connect IOException host="+Arrays.toString(host));
                logger.log_srvMsg("QuateriaMQ","Node",Logger.ERR,e);
            }
        }
    }

    /**
     * Connects without a ServerCallback; joinRes then rejects every join request because it needs
     * a non-null callback.
     */
    public void connect(ClientCallback clientCallback, CloneCallback cloneCallback) throws IOException {
        this.connect(null,clientCallback,cloneCallback);
    }

    /**
     * Registers the client as not connected before its thread starts, so clientConnected has an
     * entry to flip to true once the link is up.
     */
    public void connect(String host,int port) throws IOException {
        this.logger.log_srvMsg("QuateriaMQ","Node",Logger.INFO,"[connect new NioClient] "+host+":"+port);
        NioClient nioClient = new NioClient(InetAddress.getByName(host), port,this);
        clientsOfNotary.put(nioClient,false);
        new Thread(nioClient).start();
    }

    /**
     * Resolves hostName on every pass and compares it with each client's remote address and port;
     * it returns the first match or null. Iteration over the concurrent map is weakly consistent,
     * so clients added meanwhile may be missed.
     */
    public NioClient findNioClient(String hostName,int port) throws UnknownHostException {
        Enumeration<NioClient> nioClients = clientsOfNotary.keys();
        while(nioClients.hasMoreElements()){
            NioClient nioClient=nioClients.nextElement();
            Socket soc=nioClient.getChannel().socket();
            String nodeHost=soc.getInetAddress().getHostAddress();
            int nodePort=soc.getPort();
            if(nodeHost.equals(InetAddress.getByName(hostName).getHostAddress()) && nodePort==port){
                return nioClient;
            }
        }
        return null;
    }

    /**
     * Matches a client by its channel; it returns null for channels owned by the server side.
     */
    public NioClient findNioClient(SocketChannel soc){
        Enumeration<NioClient> nioClients = clientsOfNotary.keys();
        while( nioClients.hasMoreElements() ){
            NioClient nioClient=nioClients.nextElement();
            if( nioClient.getChannel().equals(soc) ){
                return nioClient;
            }
        }
        return null;
    }

    /**
     * Matches like findNioClient(host, port). The first match is disconnected, its thread stopped
     * and its entry removed, then the clone callback is told DISCONNECTED and true is returned;
     * false means no client matched. Removing during iteration is allowed on ConcurrentHashMap.
     */
    public boolean disconnectFrom (String hostName,int port) throws UnknownHostException {
        for (Map.Entry<NioClient, Boolean> entry : clientsOfNotary.entrySet()) {
            Socket soc=entry.getKey().getChannel().socket();
            String nodeHost=soc.getInetAddress().getHostAddress();
            int nodePort=soc.getPort();
            if(nodeHost.equals(InetAddress.getByName(hostName).getHostAddress()) && nodePort==port){
                this.logger.log_srvMsg("QuateriaMQ","Node",Logger.INFO,"[disconnect from NioClient] "+entry.getKey().getHostAddress()+":"+entry.getKey().getPort());
                entry.getKey().disconnect();
                entry.getKey().stop();
                clientsOfNotary.remove(entry.getKey());
                if(cloneCallback!=null)
                    cloneCallback.onConnectionChanged(CLIENT_STATUS_DISCONNECTED,entry.getKey());
                return true;
            }
        }
        return false;
    }

    /**
     * Capacity is the sum of both limits, but put copies only each buffer's remaining bytes. The
     * result is returned with its position at the end of the written data, so a caller must flip
     * it before reading; e.g. limits 3 and 2 from position 0 give position 5.
     */
    public ByteBuffer concatByteBuffer(ByteBuffer b1,ByteBuffer b2) {
        ByteBuffer b3= ByteBuffer.allocate(b1.limit()+b2.limit());
        b3.put(b1);
        return b3.put(b2);
    }

    /**
     * Writes only through a channel the server still tracks; any other non-null channel is closed
     * instead of written, and a null channel is ignored.
     */
    private void sendBuffer(SocketChannel socketChannel, byte[] data) {
        if(this.nioServer.hasChannel(socketChannel)) {
            this.nioServer.sendBuffer(socketChannel,data);
        }else if(socketChannel!=null){
            try {
                socketChannel.close();
            } catch (IOException e) {
                logger.log_srvMsg("QuateriaMQ","Node",Logger.ERR,"sendBuffer IOException");
                logger.log_srvMsg("QuateriaMQ","Node",Logger.ERR,e);
            }
        }
    }

    /**
     * Server-side read path: a null NioClient tells the worker that the bytes came from an
     * accepted peer. It returns true in every case.
     */
    public boolean handleRead(SocketChannel ch, ByteBuffer readBuffer, int count) {
        this.logger.log_srvMsg("QuateriaMQ","Node",Logger.VERB,"handleRead count="+count);
        nodeWorker.dataReceived (ch, readBuffer, count,null);
        return true;
    }

    /**
     * Client-side read path: the NioClient tells the worker which notary connection the bytes came
     * from.
     */
    public boolean handleRead(SocketChannel ch, ByteBuffer readBuffer, int count,NioClient nioClient) {
        this.logger.log_srvMsg("QuateriaMQ","Node",Logger.VERB,"handleRead count="+count);
        nodeWorker.dataReceived (ch, readBuffer, count,nioClient);
        return true;
    }

    /**
     * Rebuilds each subscriber queue without the closed channel and puts it back under the same
     * cache path; paths are kept even when their queue ends up empty.
     */
    public void handleConnectionClose(SocketChannel ch){
        try {
            for( Map.Entry<String, ConcurrentLinkedQueue<SocketChannel>> entry : subscribersMap.entrySet() ) {
                ConcurrentLinkedQueue<SocketChannel> channels=new ConcurrentLinkedQueue<>();
                for( SocketChannel socketChannel : entry.getValue() ){
                    if(!socketChannel.equals(ch)) {
                        channels.add(socketChannel);
                    }
                }
                subscribersMap.put(entry.getKey(),channels);
            }
        } catch (Exception e) {
            logger.log_srvMsg("QuateriaMQ","Node",Logger.ERR,"handleConnectionClose Exception");
            logger.log_srvMsg("QuateriaMQ","Node",Logger.ERR,e);
        }
    }

// send data to all connected Notaries as a client
    public void sendToNotaryNodes(KMessage message,boolean limitSize) {
        // Encrypts the message separately for each client with that client's own session key and
        // IV. A client without a key has not completed the join, so it is disconnected but left in
        // the map.
        Enumeration<NioClient> nioClients = clientsOfNotary.keys();
        while(nioClients.hasMoreElements()){
            NioClient nioClient=nioClients.nextElement();
            if(nioClient.sessionKey!=null) {
                nioClient.sendBuffer(message.getEncryptedBytes(nioClient.sessionKey,nioClient.ivBytes,logger), limitSize);
            } else {
                logger.log_srvMsg("QuateriaMQ","Node",Logger.WARNING,"sendToNotaryNodes you are not joined with "+nioClient.destDeviceId);
                nioClient.disconnect();
            }
        }
    }

    /**
     * Sends the bytes exactly as given to every registered client, with no encryption and no check
     * of join state.
     */
    public void sendToNotaryNodesTmp(byte[] data,boolean limitSize) {
        Enumeration<NioClient> nioClients = clientsOfNotary.keys();
        while(nioClients.hasMoreElements()){
            NioClient nioClient=nioClients.nextElement();
            nioClient.sendBuffer(data, limitSize);
        }
    }

// send data to a connected Notary
    public void sendToNotaryNode(String host,int port,KMessage message,boolean limitSize) throws UnknownHostException {
        // Drops the message with an error log when no client matches host and port.
        NioClient nioClient=this.findNioClient(host,port);
        if(nioClient==null) {
            this.logger.log_srvMsg("QuateriaMQ","Node",Logger.ERR,"sendToNotaryNode nioClient not found host="+host+" port="+port);
            return;
        }
        this.sendToNotaryNode(nioClient,message,limitSize);
    }

// send data to a connected Notary
    public void sendToNotaryNode(NioClient nioClient, KMessage message,boolean limitSize) {
        // The device id is used only in the warning; it is looked up in the server's device-id map
        // and is empty when the channel is not there.
        String destDeviceId=this.getDeviceId(nioClient.getChannel());
        if(nioClient.sessionKey!=null) {
            nioClient.sendBuffer(message.getEncryptedBytes(nioClient.sessionKey,nioClient.ivBytes,logger),limitSize);
        } else {
            logger.log_srvMsg("QuateriaMQ","Node",Logger.WARNING,"sendToNotaryNode you are not joined with "+destDeviceId);
            nioClient.disconnect();
        }
    }

// send data to a connected Node
    public void sendToNode(SocketChannel channel,KMessage message) {
        // Finds the peer's device id by reverse lookup of the channel, then encrypts with the key
        // and IV that joinRes stored under that id. A peer with no stored key has its channel
        // closed by the server.
        String destDeviceId = this.getDeviceId(channel);
        if (nioServer.socketSessionKeyMap.containsKey(destDeviceId)) {
            sendBuffer(channel,
                    message.getEncryptedBytes(nioServer.socketSessionKeyMap.get(destDeviceId),
                            nioServer.socketIVMap.get(destDeviceId), logger));
        } else {
            logger.log_srvMsg("QuateriaMQ","Node",Logger.WARNING,"sendToNode you are not joined with "+destDeviceId);
            this.nioServer.close(channel);
        }
    }

    public void joinReq(String hostName, int port) throws UnknownHostException {
        NioClient nioClient=this.findNioClient(hostName,port);
        if(nioClient==null) {
            this.logger.log_srvMsg("QuateriaMQ","Node",Logger.ERR,"joinReq nioClient not found host="+hostName+" port="+port);
            return;
        }
        this.joinReq(nioClient);
    }

    /**
     * Builds a five-part join request: device id, JOIN type, serial id, JOIN_REQ subtype and the
     * raw public key decoded from Base64. It is sent with getBytes rather than getEncryptedBytes
     * because encrypted sends need a session key first.
     */
    public void joinReq(NioClient nioClient) {
        byte[][] join_req_msg=new byte[5][];
        join_req_msg[0]=deviceId.getBytes();
        join_req_msg[1] = ByteBuffer.allocate(1).put(KMessage.encodeType(KMessage.JOIN)).array();
        join_req_msg[2]=serialId.getBytes();
        join_req_msg[3] = ByteBuffer.allocate(1).put(KMessage.encodeType(KMessage.JOIN_REQ)).array();
        join_req_msg[4]=Base64.getDecoder().decode(publicKey);
        logger.log_srvMsg("QuateriaMQ","Node",Logger.INFO,"Node joinReq");
        nioClient.sendBuffer(new KMessage(join_req_msg).getBytes(),true);
    }

    /**
     * Server side of the join. It is rejected with only a warning unless the server callback
     * confirms the device id, public key and serial id together. It then makes a fresh AES key and
     * IV, RSA-encrypts each with the peer's public key and sends a six-part reply. Key and IV are
     * stored under the peer's device id only after that, so a crypto failure stores nothing and
     * later sendToNode calls close the channel.
     */
    public void joinRes(SocketChannel soc, String base64DestPublicKey,String serialId,String deviceId) {
        if(serverCallBack==null || !serverCallBack.publicKeyExist(deviceId,base64DestPublicKey,serialId)){
            logger.log_srvMsg("QuateriaMQ","Node",Logger.WARNING,"deviceId "+deviceId+
                    " not found in /Quateria_Keys or not corresponding with this public key");
            return;
        }
        logger.log_srvMsg("QuateriaMQ","Node",Logger.INFO,"Node send joinRes, save keys for deviceId="+deviceId);
        byte[][] join_res_msg=new byte[6][];
        join_res_msg[0]=this.deviceId.getBytes();
        join_res_msg[1]=ByteBuffer.allocate(1).put(KMessage.encodeType(KMessage.JOIN)).array();
        // An empty serial field keeps the reply's fields at the same positions as in the request.
        join_res_msg[2]="".getBytes();
        join_res_msg[3]=ByteBuffer.allocate(1).put(KMessage.JOIN_RES).array();
        try {
            byte [] sessionKey=AESKeyGenerator.getAESKey();
            byte [] iv=AESKeyGenerator.getIV();
            join_res_msg[4]=RSAUtil.encrypt(sessionKey, base64DestPublicKey);
            join_res_msg[5]=RSAUtil.encrypt(iv, base64DestPublicKey);
            sendBuffer(soc,new KMessage(join_res_msg).getBytes());
            this.nioServer.socketSessionKeyMap.put(deviceId, sessionKey);
            this.nioServer.socketIVMap.put(deviceId, iv);
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
            logger.log_srvMsg("QuateriaMQ","Node",Logger.ERR,"joinRes generate AES Key error "+e.getLocalizedMessage());
        }
    }

    /**
     * Subscribes through the one notary client that owns this channel. It sends device id, SUB,
     * serial id and the watchdog value as decimal text, encrypted with that client's session key.
     */
    public void subscribe(SocketChannel soc){
        NioClient nioClient=this.findNioClient(soc);
        if(nioClient==null) {
            try {
                this.logger.log_srvMsg("QuateriaMQ","Node",Logger.ERR,"subscribe nioClient not found "+soc.getRemoteAddress().toString());
            } catch (IOException e) {
                logger.log_srvMsg("QuateriaMQ","Node",Logger.ERR,"subscribe IOException");
                logger.log_srvMsg("QuateriaMQ","Node",Logger.ERR,e);
            }
            return;
        }
        byte[][] sub_msg=new byte[4][];
        sub_msg[0]=deviceId.getBytes();
        sub_msg[1]=ByteBuffer.allocate(1).put(KMessage.encodeType(KMessage.SUB)).array();
        sub_msg[2]=serialId.getBytes();
        sub_msg[3]=String.valueOf(watchdog).getBytes();
        logger.log_srvMsg("QuateriaMQ","Node",Logger.INFO,"Node subscribe");
        sendToNotaryNode(nioClient,new KMessage(sub_msg),true);
    }

    /**
     * Same SUB message as subscribe, sent encrypted to every registered notary client.
     */
    public void subscribeToNotaryNodes() throws InterruptedException {
        byte[][] sub_msg=new byte[4][];
        sub_msg[0]=deviceId.getBytes();
        sub_msg[1]=ByteBuffer.allocate(1).put(KMessage.encodeType(KMessage.SUB)).array();
        sub_msg[2]=serialId.getBytes();
        sub_msg[3]=String.valueOf(watchdog).getBytes();
        logger.log_srvMsg("QuateriaMQ","Node",Logger.INFO,"Node subscribe");
        sendToNotaryNodes(new KMessage(sub_msg),true);
    }

    /**
     * Bit 1 of the flag byte carries isNotaryNode and bit 0 carries snapshotForAllCaches; a notary
     * asking for all caches sends 3, and a client asking for chosen paths sends 0. It is sent with
     * limitSize false, unlike the other requests.
     */
    public void getSnapshotFromNotaryNodes(String cachePathsSeq,boolean snapshotForAllCaches,boolean isNotaryNode) throws InterruptedException {
        byte[][] snap_msg=new byte[4][];
        snap_msg[0]=deviceId.getBytes();
        snap_msg[1]=ByteBuffer.allocate(1).put(KMessage.encodeType(KMessage.SNAPSHOTREQ)).array();
        snap_msg[2]=cachePathsSeq.getBytes();
        snap_msg[3]=new byte[1];
        snap_msg[3][0]= (byte) ((isNotaryNode?1:0)<<1 | (snapshotForAllCaches?1:0));
        this.logger.log_srvMsg("QuateriaMQ","Node",Logger.INFO,"Node getSnapshotFromNotaryNodes snapshotForAllCaches="+snapshotForAllCaches);
        this.logger.log_srvMsg("QuateriaMQ","Node",Logger.VERB,"Node getSnapshotFromNotaryNodes cachePathSeq="+cachePathsSeq);
        sendToNotaryNodes(new KMessage(snap_msg),false);
    }

    /**
     * Same snapshot request as getSnapshotFromNotaryNodes, but sent only to the notary client that
     * owns this channel; it is logged and dropped when none does.
     */
    public void getSnapshot(SocketChannel soc,String cachePathsSeq,boolean snapshotForAllCaches,boolean isNotaryNode) throws InterruptedException {
        NioClient nioClient=this.findNioClient(soc);
        if(nioClient==null) {
            try {
                this.logger.log_srvMsg("QuateriaMQ","Node",Logger.ERR,"getSnapshot nioClient not found "+soc.getRemoteAddress().toString());
            } catch (IOException e) {
                logger.log_srvMsg("QuateriaMQ","Node",Logger.ERR,"getSnapshot IOException");
                logger.log_srvMsg("QuateriaMQ","Node",Logger.ERR,e);
            }
            return;
        }
        byte[][] snap_msg=new byte[4][];
        snap_msg[0]=deviceId.getBytes();
        snap_msg[1]=ByteBuffer.allocate(1).put(KMessage.encodeType(KMessage.SNAPSHOTREQ)).array();
        snap_msg[2]=cachePathsSeq.getBytes();
        snap_msg[3]=new byte[1];
        snap_msg[3][0]= (byte) ((isNotaryNode?1:0)<<1 | (snapshotForAllCaches?1:0));
        this.logger.log_srvMsg("QuateriaMQ","Node",Logger.INFO,"Node getSnapshot snapshotForAllCaches="+snapshotForAllCaches+" cachePathsSeq="+cachePathsSeq);
        sendToNotaryNode(nioClient,new KMessage(snap_msg),false);
    }

    /**
     * Sends a four-part NODEACTION message with the request text and file name to every notary
     * client.
     */
    public void sendNodeActionRequest(String request,String fileName){
        byte[][] histo_msg=new byte[4][];
        histo_msg[0]=deviceId.getBytes();
        histo_msg[1]=ByteBuffer.allocate(1).put(KMessage.encodeType(KMessage.NODEACTION)).array();
        histo_msg[2]=request.getBytes();
        histo_msg[3]=fileName.getBytes();
        logger.log_srvMsg("QuateriaMQ","Node",Logger.DEBUG,"Node sendNodeActionRequest request="+request);
        sendToNotaryNodes(new KMessage(histo_msg),true);
    }
    
    /**
     * A three-part NODEACTION message whose action is the fixed query string, broadcast to every
     * notary client.
     */
    public void getNotaryNodesGson() throws InterruptedException {
        byte[][] admin_msg=new byte[3][];
        admin_msg[0]=deviceId.getBytes();
        admin_msg[1]=ByteBuffer.allocate(1).put(KMessage.encodeType(KMessage.NODEACTION)).array();
        admin_msg[2]="/?nodeAction=getNotaryNodesGson".getBytes();
        logger.log_srvMsg("QuateriaMQ","Node",Logger.DEBUG,"Node send getNotaryNodesGson request");
        sendToNotaryNodes(new KMessage(admin_msg),true);
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    public String getNotariesList() {
        return notariesList;
    }

    public void setNotariesList(String notariesList) {
        this.notariesList = notariesList;
    }

    public NioServer getNioServer() {
        return nioServer;
    }

    public ClientCallback getClientCallBack() {
        return clientCallBack;
    }

    public CloneCallback getCloneCallback(){
        return cloneCallback;
    }

    public ServerCallback getServerCallBack() {
        return serverCallBack;
    }

    public Logger getLogger() {
        return logger;
    }

    public NodeWorker getNodeWorker() {
        return nodeWorker;
    }

    public SocketChannel getSocketChannel() {
        return socketChannel;
    }
    
    public String getNodeName() {
        return this.nodeName;
    }

    public boolean isNotaryNode(){
        return notaryNode;
    }

    public String getSiteName() {
        return this.siteName;
    }

    public String getZoneName() {
        return this.zoneName;
    }

    /**
     * Hand-built JSON with every value quoted, including serverPort and isNotary, which the
     * parsing constructor reads back. The devId key carries the public key string, and values are
     * not escaped.
     */
    public String toJSON(){
        String object="{";
        object+="\"siteName\":\""+siteName+"\",";
        object+="\"zoneName\":\""+zoneName+"\",";
        object+="\"nodeName\":\""+nodeName+"\",";
        object+="\"hostName\":\""+hostName+"\",";
        object+="\"serverPort\":\""+serverPort+"\",";
        object+="\"devId\":\""+publicKey+"\",";
        object+="\"isNotary\":\""+notaryNode+"\"}";
        return object;
    }

    /**
     * Uses only hostName and serverPort, matching equals, so nodes that differ only in name or
     * notary flag hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((hostName == null) ? 0 : hostName.hashCode());
        result = prime * result + serverPort;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Node other = (Node) obj;
        if (hostName == null) {
            if (other.hostName != null)
                return false;
        } else if (!hostName.equals(other.hostName))
            return false;
        if (serverPort != other.serverPort)
            return false;
        return true;
    }

    /**
     * Uses put, so it also registers a client that was not in the map.
     */
    public void clientConnected(NioClient nioClient){
        clientsOfNotary.put(nioClient,true);
    }

    /**
     * Only flips existing entries, so a client already removed by disconnectFrom is not added
     * back.
     */
    public void clientDisconnected(NioClient nioClient){
        if(clientsOfNotary.containsKey(nioClient))
            clientsOfNotary.put(nioClient,false);
    }

    public ConcurrentHashMap<String, Boolean> getSyncingKCaches() {
        return syncingKCaches;
    }

    public void setSyncingKCaches(ConcurrentHashMap<String, Boolean> syncingKCaches) {
        this.syncingKCaches = syncingKCaches;
    }

    /**
     * Returns false as soon as one cache flag is false and true otherwise, including when no
     * caches are tracked.
     */
    public boolean isNotSyncing(){
        for( boolean syncing : syncingKCaches.values() ){
            if(!syncing)
                return false;
        }
        return true;
    }

    public ConcurrentHashMap<NioClient, Boolean> getClientsOfNotary() {
        return clientsOfNotary;
    }

    /**
     * Does nothing when the path has no subscribers. Each subscriber gets its own encryption
     * through sendToNode, and one without a session key is closed rather than skipped.
     */
    public void pubToSubscribers(String cachePath,KMessage kMessage) {
        ConcurrentLinkedQueue<SocketChannel> subscribersList=subscribersMap.get(cachePath);
        if(subscribersList==null)
            return;
        for (SocketChannel socketChannel : subscribersList) {
            sendToNode(socketChannel,kMessage);
        }
    }

    /**
     * Passes the availability flag to every registered notary client.
     */
    public void setNetworkAvailable(boolean networkAvailable){
        for( Map.Entry<NioClient, Boolean> client : clientsOfNotary.entrySet() ) {
            client.getKey().setNetworkAvailable(networkAvailable);
        }
    }

    /**
     * Linear reverse lookup over the server's device-id map; it returns an empty string when no
     * entry holds this channel.
     */
    public String getDeviceId(SocketChannel soc){
        for( Map.Entry<String, SocketChannel> entry : nioServer.socketDevIdMap.entrySet() ){
            if(entry.getValue().equals(soc)){
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Opens the deviceID key store under the files path. When its stored value is empty, a new id
     * is built from BytesArray.getDevID and the server port and saved; with port 9000 the value
     * ends in _9000. The stored value is returned as bytes.
     */
    public static byte[] setDevId(LoadConfig loadConfig,byte[] key){
        Logger logger=loadConfig.getLogger();
        try {
            String keyStorePath=loadConfig.getFilesPath();
            boolean generateMacAddr=loadConfig.getGenerateMacAddr();
            KKeyStore keyStore= new KKeyStore(keyStorePath,"deviceID",key,logger);
            if(keyStore.getKey ("deviceID").equals("")) {
                keyStore.putKey ("deviceID",BytesArray.getDevID(generateMacAddr).toString()+"_"+loadConfig.getServerPort());
                if(logger!=null)
                    logger.log_srvMsg("QuateriaMQ","KeyStore",Logger.INFO,"deviceID saved in a crypted file");
            }
            byte [] devId=keyStore.getKey ("deviceID").getBytes();
            if(logger!=null)
                logger.log_srvMsg("QuateriaMQ","KeyStore",Logger.INFO,"setDevId deviceID="+new String(devId));
            return devId;
        } catch (Exception e){
            // Only with a logger present, an existing deviceID file is deleted and the lookup
            // retried, so an unreadable store is replaced by a newly generated id. Otherwise null
            // is returned.
            if(logger!=null) {
                logger.log_srvMsg("QuateriaMQ","KeyStore",Logger.ERR,"setDevId Exception");
                logger.log_srvMsg("QuateriaMQ","KeyStore",Logger.ERR,e);
                File keyFile = new File(loadConfig.getFilesPath(),"deviceID");
                if(keyFile.exists()){
                    keyFile.delete();
                    return setDevId(loadConfig,key);
                }
            }
        }
        return null;
    }
}
