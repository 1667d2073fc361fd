/*
 * Turns a JSON array string into a list of TaskUserUser, and returns a new empty list for null,
 * empty or unparsed input, so callers can iterate without null checks.
 */
package kd.ssc.task.monitor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;

class TaskUserUsers {
    static List<TaskUserUser> fromJsonString(String json){
        if(json == null){
            return new ArrayList<>();
        }
        List<?> objects =SerializationUtils.fromJsonStringToList(json,TaskUserUser.class);
        if(objects == null || objects.isEmpty()){
            return new ArrayList<>();
        }
        return (List<TaskUserUser>)objects;
    }
}
