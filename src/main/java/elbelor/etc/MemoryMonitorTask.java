/*
 * Samples JVM memory each time a Timer runs this task, keeping the max heap and the free space
 * within it, then reports heap, used and free to the optional listener; the getters return the
 * latest sample, or zero before any run.
 */
package elbelor.etc;

import java.util.TimerTask;

public class MemoryMonitorTask extends TimerTask {
	//------------------------------------------------
	public interface Listener{
		void onCheck(long heapSize, long usageSize, long freeSize);
	}
	//------------------------------------------------
	private Listener lsnr = null;
	private long heapSz = 0;
	private long freeSz = 0;
	//------------------------------------------------
	
	//------------------------------------------------
	// Getter
	//------------------------------------------------
	public long getHeapSz() {
		return heapSz;
	}
	public long getFreeSz() {
		return freeSz;
	}
	public long getUsageSz() {
		return heapSz - freeSz;
	}
	public double getUsagePercent() {
		// Guards the division before the first run; the result is a ratio from 0 to 1, not a
		// percent.
		if(getHeapSz() == 0.0f) {
			return 0.0f;
		}
		return ((double)getUsageSz() / (double)getHeapSz());
	}
	//------------------------------------------------
	
	public void setListener(Listener lsnr) { this.lsnr = lsnr; }
	
	public void run() {
		long maxMem = Runtime.getRuntime().maxMemory();
		long totalMem = Runtime.getRuntime().totalMemory();
		long freeMem = Runtime.getRuntime().freeMemory();
				
		heapSz = maxMem;
		// Heap not yet allocated counts as free: with max 1000, total 400 and free 100, used is
		// 300 and free is 700.
		freeSz = maxMem - (totalMem - freeMem);
		if(lsnr != null) {
			lsnr.onCheck(heapSz, (heapSz - freeSz), freeSz);
		}
	}
}
