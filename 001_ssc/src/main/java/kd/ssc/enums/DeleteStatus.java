/*
 * Gives the delete flag codes as strings: "0" for notDelete and "1" for isDelete.
 */
package kd.ssc.enums;

public enum DeleteStatus {
    notDelete("0"),isDelete("1");
    private String deleteStatus;
    private DeleteStatus(String status){
        this.deleteStatus = status;
    }
    public String getStatus(){
        return deleteStatus;
    }
}
