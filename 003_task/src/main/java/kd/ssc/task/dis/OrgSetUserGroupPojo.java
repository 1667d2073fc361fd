package kd.ssc.task.dis;

import java.util.HashSet;
import java.util.Set;

/**
 * One org-to-group entry of a distribution rule: the user group, whether it is enabled, and the
 * organisations whose tasks the group takes. -1 marks a group that has not been set.
 */
public class OrgSetUserGroupPojo {

	private long group = -1;
	private boolean enable;
	private Set<Long> orgSet = new HashSet<Long>();

	public long getGroup() {
		return group;
	}

	public void setGroup(long group) {
		this.group = group;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	/**
	 * Never null: an entry without organisations answers an empty set, so contains() is false.
	 */
	public Set<Long> getOrgSet() {
		return orgSet;
	}

	public void setOrgSet(Set<Long> orgSet) {
		this.orgSet = orgSet == null ? new HashSet<Long>() : orgSet;
	}
}
