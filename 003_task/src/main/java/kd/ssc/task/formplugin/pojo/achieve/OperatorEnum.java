/*
 * Maps button codes to arithmetic operator symbols, bracket symbols and a backspace entry, and
 * each code equals its constant's own name.
 */
package kd.ssc.task.formplugin.pojo.achieve;

public enum  OperatorEnum {
	btnadd("btnadd","+"),
	btnsubtraction("btnsubtraction","-"),
	btnmultiplication("btnmultiplication","*"),
	btndivison("btndivison","/"),
	btnleft("btnleft","("),
	btnright("btnright",")"),
	backspace("backspace","Backspace"),
	;
	private String code;
	private String opSymbol;

	OperatorEnum(String code, String opSymbol) {
		this.code = code;
		this.opSymbol = opSymbol;
	}

	public String getCode() {
		return code;
	}

	public String getOpSymbol() {
		return opSymbol;
	}

	/**
	 * 获取所有枚举类型code的集合
	 */
	public static String[] getCodeArray(){
		OperatorEnum[] ops = OperatorEnum.values();
		String[] codes = new String[ops.length];
		for(int i = 0; i<ops.length;i++){
			codes[i] = ops[i].getCode();
		}
		return codes;
	}

	/**
	 * 获取前四个枚举（加减乘除）的运算符号集合
	 */
	public static String[] getCalOpArray(){
		OperatorEnum[] ops = OperatorEnum.values();
		// Takes the first four declared constants, so +, -, * and / must stay first in declaration
		// order; reordering the constants changes this array.
		String[] calOps = new String[4];

		for(int i = 0; i<calOps.length;i++){
			calOps[i] = ops[i].getOpSymbol();
		}
		return calOps;
	}

	/**
	 * 查询给定字符串是否属于枚举类型
	 */
	public static boolean isInclude(String code){
		boolean isInclude = false;
		// Checks every constant without stopping early, and a null or unknown code gives false.
		for (OperatorEnum op : OperatorEnum.values()) {
			if(op.getCode().equals(code)){
				isInclude = true;
			}
		}
		return isInclude;
	}
}
