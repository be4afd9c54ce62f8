/*
 * Holds the settings a web client needs to reach a server: the server URL, proxy host, port, user
 * and password, account credentials and a timeout. It has getters and setters for each of these
 * and a toString that masks the password.
 */
package org.quateria.contractManager;

public class WebClientOwner {
	public String serverURL;
	public String PROXY_HOST;
	/**
	 * The proxy port is kept as text, so nothing here checks that it is a number.
	 */
	public String PROXY_PORT ;
	public String PROXY_USER;
	public String PROXY_PASS;
	public String account;
	public String password;
	/**
	 * timeout is 0 after the no-argument constructor; this class gives it no unit.
	 */
	public int timeout ;
	
	/**
	 * Leaves every field at the value Java gives by default, null for strings and 0 for timeout.
	 */
	public WebClientOwner (){
		this.serverURL		= null;
		this.PROXY_HOST		= null;
		this.PROXY_PORT 	= null;
		this.PROXY_USER 	= null;
		this.PROXY_PASS 	= null;
		this.account		= null;
		this.password		= null;
		this.timeout    	= 0;
	}
	
	public WebClientOwner(String serverURL, String PROXY_HOST, String PROXY_PORT,String PROXY_USER, String PROXY_PASS,
            			  String account, String password, int timeout) 
	{
		super();
		this.serverURL		= serverURL;
		this.PROXY_HOST		= PROXY_HOST;
		this.PROXY_PORT 	= PROXY_PORT;
		this.PROXY_USER 	= PROXY_USER;
		this.PROXY_PASS 	= PROXY_PASS;
		this.account		= account;
		this.password		= password;
		this.timeout    	= timeout;
	}
	
	public void setServerURL(String serverURL) {this.serverURL = serverURL;}
	public void setPROXY_HOST(String PROXY_HOST) {this.PROXY_HOST = PROXY_HOST;}
	public void setPROXY_PORT(String PROXY_PORT) {this.PROXY_PORT = PROXY_PORT;}
	public void setPROXY_USER(String PROXY_USER) {this.PROXY_USER = PROXY_USER;}
	public void setPROXY_PASS(String PROXY_PASS) {this.PROXY_PASS = PROXY_PASS;}
	public void setAccount(String account) {this.account = account;}
	public void setPassword(String password) {this.password = password;}
	public void setTimeout(int timeout) {this.timeout = timeout;}
	
	public String getServerURL() {return serverURL ;}
	public String getPROXY_HOST() {return PROXY_HOST;}
	public String getPROXY_PORT() {return PROXY_PORT;}
	public String getPROXY_USER() {return PROXY_USER;}
	public String getPROXY_PASS() {return PROXY_PASS;}
	public String getAccount() {return account;}
	public String getPassword() {return password;}
	public int 	getTimeout() {return timeout;}
	
	
	/**
	 * Pipe-separated serverURL|account|*****|timeout. The password is masked and the proxy fields are
	 * left out.
	 */
	public String toString(){
		// With serverURL and account unset this gives null|null|*****|0.
		return serverURL + "|" + account	 + "|" + "*****" + "|" + timeout;
	}
}
