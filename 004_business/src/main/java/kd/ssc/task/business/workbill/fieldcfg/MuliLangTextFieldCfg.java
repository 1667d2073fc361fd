/*
 * Multi-language text field settings that add the mutiLine and gl flags, both false until set;
 * other text settings come from TextFieldCfg.
 */
package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 多语言字段配置
 *
 *
 */
public class MuliLangTextFieldCfg extends TextFieldCfg {

  /** 多行文本标识 */
  private boolean mutiLine;

  /** 启用全球化 */
  private boolean gl;

  public boolean isMutiLine() {
    return mutiLine;
  }

  public void setMutiLine(boolean mutiLine) {
    this.mutiLine = mutiLine;
  }

  public boolean isGl() {
    return gl;
  }

  public void setGl(boolean gl) {
    this.gl = gl;
  }

}
