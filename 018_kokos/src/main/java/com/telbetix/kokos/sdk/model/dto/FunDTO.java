package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The wire form of a fun: every field is present, empty when unused.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class FunDTO {

    private String component = "";
    private String service = "";
    private String function = "";
    private FunObjectDTO obj1 = new FunObjectDTO();
    private FunObjectDTO obj2 = new FunObjectDTO();
    private FunObjectDTO obj3 = new FunObjectDTO();
    private FunObjectDTO obj4 = new FunObjectDTO();
    private FunObjectDTO obj5 = new FunObjectDTO();
    private FunObjectDTO obj6 = new FunObjectDTO();
    private String P = "";
    private String INPUT = "";
    private String SG = "";
    private String SS = "";
    private String G = "";
    private String CRO = "";
    private String NOTIFY = "";

    public String getComponent() { return component; }
    public void setComponent(String component) { this.component = component; }
    public String getService() { return service; }
    public void setService(String service) { this.service = service; }
    public String getFunction() { return function; }
    public void setFunction(String function) { this.function = function; }
    public FunObjectDTO getObj1() { return obj1; }
    public FunObjectDTO getObj2() { return obj2; }
    public FunObjectDTO getObj3() { return obj3; }
    public FunObjectDTO getObj4() { return obj4; }
    public FunObjectDTO getObj5() { return obj5; }
    public FunObjectDTO getObj6() { return obj6; }

    /** Object 1 to 6. */
    public FunObjectDTO getObj(int index) {
        return switch (index) {
            case 1 -> obj1;
            case 2 -> obj2;
            case 3 -> obj3;
            case 4 -> obj4;
            case 5 -> obj5;
            case 6 -> obj6;
            default -> throw new IllegalArgumentException("No object " + index);
        };
    }

    public void setObj(int index, FunObjectDTO obj) {
        switch (index) {
            case 1 -> obj1 = obj;
            case 2 -> obj2 = obj;
            case 3 -> obj3 = obj;
            case 4 -> obj4 = obj;
            case 5 -> obj5 = obj;
            case 6 -> obj6 = obj;
            default -> throw new IllegalArgumentException("No object " + index);
        }
    }

    public String getP() { return P; }
    public void setP(String p) { P = p; }
    public String getINPUT() { return INPUT; }
    public void setINPUT(String input) { INPUT = input; }
    public String getSG() { return SG; }
    public void setSG(String sg) { SG = sg; }
    public String getSS() { return SS; }
    public void setSS(String ss) { SS = ss; }
    public String getG() { return G; }
    public void setG(String g) { G = g; }
    public String getCRO() { return CRO; }
    public void setCRO(String cro) { CRO = cro; }
    public String getNOTIFY() { return NOTIFY; }
    public void setNOTIFY(String notify) { NOTIFY = notify; }
}
