/*
 * When run, this timer task hands itself to its processor. Any exception from the processor is
 * caught and printed, so it never leaves run.
 */
package casa.dodwan.util;

public class ProcessableTimerTask<PROC_TYPE extends TimerTaskProcessor>
  extends TimerTask {

  private PROC_TYPE processor_;

  public ProcessableTimerTask(PROC_TYPE proc) {
    processor_ = proc;
  }

  public PROC_TYPE getProcessor() { return processor_; }

  public void run() {
    try {
      processor_.process(this);
    }
    catch(Exception e) {
      System.out.println("ProcessableTimerTask.run(): " + e.getMessage());
      e.printStackTrace();
    }
  }

}
