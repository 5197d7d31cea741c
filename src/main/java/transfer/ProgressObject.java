/*
 * Holds mutable progress and speed counters that all start at zero. The class is package-private
 * and does no arithmetic itself, so callers compute and set each value. It has no synchronization,
 * so an instance must stay on one thread or be guarded by its users.
 */
package transfer;

class ProgressObject {
	
	/**
	 * cursor is an int while the byte counters are long, so it cannot hold values above 2^31-1.
	 */
	private int cursor = 0;
	private long totalBytesRead = 0;
	private long bytesReadForSpeedCalculationCycle = 0;
	private long current = 0;
	private long currentUpdated = 0;
	private double speed = 0;
	
	public int getCursor() {
		return cursor;
	}
	
	public void setCursor(int cursor) {
		this.cursor = cursor;
	}
	
	public long getTotalBytesRead() {
		return totalBytesRead;
	}
	
	public void setTotalBytesRead(long totalBytesRead) {
		this.totalBytesRead = totalBytesRead;
	}
	
	public long getBytesReadForSpeedCalculationCycle() {
		return bytesReadForSpeedCalculationCycle;
	}
	
	public void setBytesReadForSpeedCalculationCycle(long bytesReadForSpeedCalculationCycle) {
		this.bytesReadForSpeedCalculationCycle = bytesReadForSpeedCalculationCycle;
	}
	
	public long getCurrent() {
		return current;
	}
	
	public void setCurrent(long current) {
		this.current = current;
	} 
	
	public long getCurrentUpdated() {
		return currentUpdated;
	}
	
	public void setCurrentUpdated(long currentUpdated) {
		this.currentUpdated = currentUpdated;
	}
	
	public double getSpeed() {
		return speed;
	}
	
	public void setSpeed(double speed) {
		this.speed = speed;
	}
	
}
