/*
 * Pairs a source task id with two int tallies, qualityCount and unQualityCount. All three start at
 * 0, and the setters accept any value.
 */
package kd.ssc.task.formplugin.pojo.achieve;

public class QualitySourceDo {
	private long sourcetaskid;
	private int qualityCount;
	private int unQualityCount;

	public long getSourcetaskid() {
		return sourcetaskid;
	}

	public void setSourcetaskid(long sourcetaskid) {
		this.sourcetaskid = sourcetaskid;
	}

	public int getQualityCount() {
		return qualityCount;
	}

	public void setQualityCount(int qualityCount) {
		this.qualityCount = qualityCount;
	}

	public int getUnQualityCount() {
		return unQualityCount;
	}

	public void setUnQualityCount(int unQualityCount) {
		this.unQualityCount = unQualityCount;
	}
}
