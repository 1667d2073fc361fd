/*
 * Holds the recipient list, title and message text for the exception alert, and serializes itself
 * to JSON. The content is a format string whose %d slot takes a record count. inialData fills the
 * recipient list with two sample users.
 */
package kd.ssc.exception.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

public class ExcRecordNotifyArgs {

    /**
     * Each entry maps "name" and "id" to strings for one recipient.
     */
    private List<Map<String, String>> userList = new ArrayList<>(2);

    private String title = "【共享中心异常通知】";

    private String content = "共享中心目前已有[%d]个异常数据，请尽快处理！";

    /**
     * Appends rather than replaces, so each extra call adds the two users again.
     */
    private void packageData() {
        Map<String, String> userInfo1 = new HashMap<>(2);
        userInfo1.put("name", "示例用户一");
        userInfo1.put("id", "849773451052109824");
        userList.add(userInfo1);
        Map<String, String> userInfo2 = new HashMap<>(2);
        userInfo2.put("name", "示例用户二");
        userInfo2.put("id", "170134");
        userList.add(userInfo2);

    }

    public void inialData() {
        this.packageData();
    }

    public String toJsonString() {
        return SerializationUtils.toJsonString(this);
    }

    /**
     * Hands out a copy, so callers cannot change the internal list through it.
     */
    public List<Map<String, String>> getUserList() {
        return new ArrayList<>(userList);
    }

    /**
     * Stores a copy of the given list, so later changes to the caller's list are not seen here.
     */
    public void setUserList(List<Map<String, String>> userList) {
        this.userList = new ArrayList<>(userList);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        // Uses the JSON form, so it shows whatever the serializer writes for this object.
        return "ExcRecordNotifyArgs{" + this.toJsonString() +
                '}';
    }
}
