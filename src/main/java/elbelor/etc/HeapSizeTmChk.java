/*
 * Samples the JVM's total and free heap on each timer run, keeps both for the getters, and reports
 * total, used and free bytes to an optional listener.
 */
package elbelor.etc;

import java.util.TimerTask;

public class HeapSizeTmChk extends TimerTask {
  IHeapSizeTmChkListener lsnr = null;
  
  private long heapSz = 0;
  private long freeSz = 0;
  public long getHeapSz() {
    return heapSz;
  }
  public long getFreeSz() {
    return freeSz;
  }
  public long getUsageSz() {
    return heapSz-freeSz;
  }
  public double getUsagePercent() {
    // Returns 0 until the first run sets heapSz; otherwise a fraction, e.g. 300 used of 1000 total
    // gives 0.3.
    if(getHeapSz()==0) return 0;
    else return (double)getUsageSz()/getHeapSz();
  }
  
  public void setListener(IHeapSizeTmChkListener lsnr) {
    this.lsnr = lsnr;
  }
  
  @Override
  public void run() {
    heapSz = Runtime.getRuntime().totalMemory();
    freeSz = Runtime.getRuntime().freeMemory();
    
    if(lsnr!=null) {
      lsnr.onCheck(heapSz, heapSz - freeSz, freeSz);
    }
  }
  
  public interface IHeapSizeTmChkListener {
    void onCheck(long heapSz, long usedSz, long freeSz);
  }
}
