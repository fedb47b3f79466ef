/*
 * Evaluates a boolean BeanShell expression against configuration parameters. Parameters are
 * registered with addParameter and the expression with setEquation; verifyCondition then binds
 * each parameter's current value under its name in one long-lived interpreter and evaluates the
 * expression. parseEquation is a separate static helper that splits an expression into
 * identifier-like tokens.
 */
package legacy.smart.hhr.configuration.rules.Conditions;

import bsh.Interpreter;

import com.belnozo.utilities.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.smart.hhr.configuration.Parameter;

public class Equation extends Condition {

    private static final String CLASS_NAME = Equation.class.getSimpleName();
    private List<Parameter> paramList = new ArrayList<Parameter>();
    private String equation = "";
	/**
	 * Reused across calls, so names bound by earlier evaluations stay defined in later ones.
	 */
	private Interpreter bsh = new Interpreter();

	/**
	 * The argument is not used. Values are bound as strings, so numeric tests must convert them,
	 * as main does with Integer.parseInt. Any failure returns false, including a non-Boolean
	 * result (cast fails) or a null result (unboxing fails inside the try).
	 */
	public boolean verifyCondition(String string) {
		try {
			for (Parameter p : paramList) {
				String actualV = p.getActualValue();
				Log.info(CLASS_NAME, "value of " + p.getName() + " is " + actualV);
				bsh.set(p.getName(), actualV);
			}
			Boolean ret = (Boolean)bsh.eval(equation);
			Log.info(CLASS_NAME, "equation " + equation + ": " + ret);
			return ret;
		} catch (Exception x) {
			x.printStackTrace();
			return false;
		}
	}
	
	public void addParameter(Parameter p) {
		paramList.add(p) ;
	}
	
	public void addValue(String string) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void addValueParamList(HashMap<String, Parameter> params, HashMap<String, String> values) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * For example "(Integer.parseInt(A) & 0x01) == 0x0" gives Integer, parseInt, A, 0x01, 0x0;
	 * operators, parentheses and dots are dropped.
	 */
	public static List<String> parseEquation(String equation) {
		Pattern p = Pattern.compile("(\\w+)", Pattern.DOTALL); 
		Matcher m = p.matcher(equation);
		List<String> l = new ArrayList<String>();
		while (m.find()) {
			l.add(m.group());
		}
		return l;
	}

	public String getEquation() {
		return equation;
	}

	public void setEquation(String equation) {
		this.equation = equation;
	}
	
	public static void main(String[] args) throws Exception {
		// With the value "2": 2 & 0x01 is 0, so this evaluates to true.
		String equation = "(Integer.parseInt(Conditional_Add_on_Control1) & 0x01) == 0x0" ;
		Interpreter bsh = new Interpreter();
		bsh.set("Conditional_Add_on_Control1", "2");
		Object ret = bsh.eval(equation);
		Log.info(CLASS_NAME, "equation " + equation + ": " + ret);
	}

}
