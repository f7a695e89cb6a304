/*
 * A SocketFactory that creates sockets through the platform default factory and applies one set of
 * options to each: keep-alive off, a 25-minute read timeout and Nagle's algorithm left on.
 * getInstance hands out one shared instance created on first call. The socket field holds only the
 * most recently created socket.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class KeepAliveSocketFactory extends SocketFactory
{
	private static KeepAliveSocketFactory instance = null;
	private static SocketFactory defaultFactory = SocketFactory.getDefault();
	private Socket socket;
	
	public static KeepAliveSocketFactory getInstance()
	{
		if(instance == null)
			instance = new KeepAliveSocketFactory();
		
		return instance;
	}
	
	@Override
	public Socket createSocket() throws IOException
	{
		// This overload returns an unconnected socket, and its options take effect once the caller
		// connects it.
		socket = defaultFactory.createSocket();
		configureSocket(socket);
		
		return socket;
	}
	
	   @Override  
	   public Socket createSocket(String host, int port)  
	   throws IOException, UnknownHostException {  
			socket = defaultFactory.createSocket(host, port);  
		    configureSocket(socket);
	        return socket;
	   }  
	   
	   @Override  
	   public Socket createSocket(InetAddress host, int port)  
	   throws IOException {  
			socket = defaultFactory.createSocket(host, port);  
		    configureSocket(socket);	
	       
	        return socket;
	   }  
	   
	   @Override  
	   public Socket createSocket(String host, int port,  
	     InetAddress localHost, int localPort)  
	   throws IOException, UnknownHostException {  
	        socket = defaultFactory.createSocket(host, port,  
	             localHost, localPort);  
	        
	        configureSocket(socket);  
	        
	        
	       return socket;
	   }  
	   
	   @Override  
	   public Socket createSocket(InetAddress address, 
			   int port,     InetAddress localAddress, int localPort)  
	   throws IOException {  
	        socket = defaultFactory.createSocket(address, port,  
	        		localAddress, localPort);  
	        
	        configureSocket(socket);  
	        

	       return socket;
	   }  
	   
	   private static void configureSocket(Socket socket) throws IOException 
	   {
        // With keep-alive off, no TCP probes are sent, so a dead idle peer shows up only through
        // the read timeout.
        socket.setKeepAlive(false);
        // 1,500,000 ms is 25 minutes. A blocking read waits that long before throwing
        // SocketTimeoutException.
        socket.setSoTimeout(1500000);//25 minutes
        // false keeps Nagle's algorithm on, so small writes may be combined before they are sent.
        socket.setTcpNoDelay(false);
	}
}
