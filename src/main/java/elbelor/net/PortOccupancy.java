package elbelor.net;

import java.io.IOException;
import java.net.ServerSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortOccupancy {
	protected static Logger log = LoggerFactory.getLogger(PortOccupancy.class);
	
	private ServerSocket ss = null;
	
	/**
	 * 점유 여부 확인
	 * @param _port 확인할 port
	 * @return 점유 여부
	 */
	public static boolean isPortOpen(int _port)
	{
		// Returns true when binding fails for any reason, such as the port being occupied, no
		// permission, or an out-of-range number. Returns false when the port could be bound and
		// released.
		ServerSocket ss = null;
		boolean bReturn = false;
        try 
        {
            ss = new ServerSocket(_port);
            ss.close();
        }
        catch(Exception e) 
        {
			log.trace("isPortOpen : can not open port {} ", _port);
            bReturn = true;
        }
		
		return bReturn;
	}
	
	/**
	 * 주어진 portbeg 부터 상한선까지 loop 돌면서, 가용한 포트 포착 후, return
	 * @param portbeg Begin port
	 * @return portbeg 이후 상한선(65535) 까지 미사용 첫 port
	 */
	public static int findRestPort(int portbeg)
	{
		int port = portbeg;
		// If every port from portbeg to 65534 is taken, 65535 is returned without being tested.
		while (port < 65535)
		{
			if (isPortOpen(port))
			{
				port++;
			}
			else
			{
				break;
			}
		}		
		
		return port;
	}
	
	/**
	 * get port
	 * @return port 
	 */
	public int getPort()
	{
		if (ss != null)
		{
			return ss.getLocalPort();
		}
		
		return -1;
	}
	
	/**
	 * open by port
	 * @param _port port
	 * @return 점유 결과
	 */
	public boolean open(int _port)
	{
		boolean bReturn = false;
		
		try
		{
			// Port 0 binds an ephemeral port, and getPort() then returns the number actually
			// chosen.
			close();
			this.ss = null;
			this.ss = new ServerSocket(_port);
			bReturn = true;
			
			log.trace("PortOccupancy.open(2) : port {} is open...", _port);
		}
		catch (IOException e) 
		{
			log.trace("open :{}",e.getMessage(), e);
		}
		
		return bReturn;
	}

	/**
	 * close
	 */
	public void close()
	{
		if (this.ss != null)
		{
			int port = this.ss.getLocalPort();
			
			if (this.ss != null)
			{
		        try 
		        {
					this.ss.close();
				} 
		        catch (IOException e) 
		        {
		    		log.trace("close : {}", e.getMessage(), e);
		        }
			}

			log.trace("PortOccupancy.close() : port {} is closing...", port);
		}	
	}
}
