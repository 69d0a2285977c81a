/*
 * Collects received packet chunks by appending each one to rcvData or rcvDataTrash; the first
 * chunk is stored as the same array, and getData returns only the rcvData concatenation.
 */
package semaphore.stocktrade.shinhan;

public class ResData {
	public byte[] rcvData;
	public byte[] rcvDataTrash;
	
	public void allResData(byte[] resData){
		this.rcvData = combine(this.rcvData, resData);
	}
	public void allResDataTrash(byte[] resDataTrash){
		this.rcvDataTrash = combine(this.rcvDataTrash, resDataTrash);
	}
	public byte[] getData(){
		return rcvData;
	}
	
	
	public static byte[] combine(byte[] a, byte[] b)
	{
	    if(a == null)
	    {
	        return b;
	    }

	    int length = a.length + b.length;
	    byte[] result = new byte[length];
	    System.arraycopy(a, 0, result, 0, a.length);
	    System.arraycopy(b, 0, result, a.length, b.length);
	    return result;
	}
}
