/*
 * Bean pairing a shared centre and a user group with their member ids; the member list starts
 * empty and never becomes null.
 */
package kd.ssc.task.formplugin.pojo.achieve;

import java.util.ArrayList;
import java.util.List;

/**
 * 在岗时间计算的单位：一个共享中心下一个用户组及其成员。
 */
public class PersonalInfo {

	private Long sscId;
	private Long groupId;
	private List<Long> userIds = new ArrayList<Long>(16);

	public Long getSscId() {
		return sscId;
	}

	public void setSscId(Long sscId) {
		this.sscId = sscId;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	/**
	 * Never null: a group without members answers an empty list.
	 */
	public List<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Long> userIds) {
		// A non-null list is kept rather than copied, so later changes the caller makes to it show
		// here.
		this.userIds = userIds == null ? new ArrayList<Long>(16) : userIds;
	}
}
