/*
 * Turns the dimension filter value chosen on a report form into four flags for task type,
 * organization, handler and business bill. All flags start true. setDimension reads the
 * FilterItemInfo given to the constructor and switches off the dimensions that were not chosen,
 * and getters and setters expose or override the flags afterwards. setDimension has to run before
 * the getters for the choice to take effect.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.List;

import kd.bos.entity.report.FilterItemInfo;

public class RptDimensionParam
{
  //任务类型
  private Boolean istasktypedim = true;
  //组织
  private Boolean isorgdim = true;
  //处理人
  private Boolean ishandlepersondim = true;
  //业务单据
  private Boolean isbussinessbilldim = true;

  /**
   * This filter item may be null, in which case setDimension leaves all flags true.
   */
  private FilterItemInfo itemInfo;

  /**
   * The constructor is package-private, so only classes in this package can build the object.
   */
  RptDimensionParam(FilterItemInfo filterItemInfo)
  {
    this.itemInfo = filterItemInfo;
  }

  /** 获取从前台传递的维度信息
   */
  public void setDimension()
  {
    //null校验
    if (itemInfo == null)
    {
      return;
    }
    // 各维度是否显示
    // 判断当前用户所选维度
    if(itemInfo.getValue() instanceof List){
      List dimList = (List) itemInfo.getValue();
      istasktypedim = dimList.contains("tasktypedim");
      isorgdim = dimList.contains("orgdim");
      ishandlepersondim = dimList.contains("handlepersondim");
      if(dimList.contains("bussinessbilldim") || dimList.contains("billtypedim")){
        isbussinessbilldim = true;
      }else{
        isbussinessbilldim = false;
      }
    } else if("tasktypedim".equals(itemInfo.getValue())){
      isorgdim = false;
      ishandlepersondim = false;
      isbussinessbilldim = false;
    }else if("orgdim".equals(itemInfo.getValue())){
      istasktypedim = false;
      ishandlepersondim = false;
      isbussinessbilldim = false;
    }else if("handlepersondim".equals(itemInfo.getValue())){
      istasktypedim = false;
      isorgdim = false;
      isbussinessbilldim = false;
    }else if("bussinessbilldim".equals(itemInfo.getValue())){
      istasktypedim = false;
      isorgdim = false;
      ishandlepersondim = false;
    }
  }

  public Boolean getIstasktypedim()
  {
    return istasktypedim;
  }

  public void setIstasktypedim(Boolean istasktypedim)
  {
    this.istasktypedim = istasktypedim;
  }

  public Boolean getIsorgdim()
  {
    return isorgdim;
  }

  public void setIsorgdim(Boolean isorgdim)
  {
    this.isorgdim = isorgdim;
  }

  public Boolean getIshandlepersondim()
  {
    return ishandlepersondim;
  }

  public void setIshandlepersondim(Boolean ishandlepersondim)
  {
    this.ishandlepersondim = ishandlepersondim;
  }

  public Boolean getIsbussinessbilldim()
  {
    return isbussinessbilldim;
  }

  public void setIsbussinessbilldim(Boolean isbussinessbilldim)
  {
    this.isbussinessbilldim = isbussinessbilldim;
  }
}
