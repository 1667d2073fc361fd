/*
 * Serializable bean for a get-groups request that holds only an organization id.
 * SmartGetGroupValidator fills it from the verifiedSlot object of the input JSON and refuses it
 * when the id is null or 0.
 */
package kd.ssc.mircoservice.pojo;

import java.io.Serializable;

/*******************************************************************************************
 * @apiNote : 客服获取客服组Bean
 *******************************************************************************************/
public class SmartcsGetGroupsVO implements Serializable {
    private static final long serialVersionUID = 1245289048190142412L;

    public SmartcsGetGroupsVO(){

    }

    public SmartcsGetGroupsVO(final Long cosmicOrg) {
        this.cosmicOrg = cosmicOrg;
    }

    private Long cosmicOrg;

    public Long getCosmicOrg() {
        return this.cosmicOrg;
    }

    public void setCosmicOrg(final Long cosmicOrg) {
        this.cosmicOrg = cosmicOrg;
    }

}
