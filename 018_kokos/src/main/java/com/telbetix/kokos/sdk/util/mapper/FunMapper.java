package com.telbetix.kokos.sdk.util.mapper;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.dto.FunDTO;
import com.telbetix.kokos.sdk.model.dto.FunObjectDTO;

/**
 * Converts a fun to and from its wire form; missing values become empty strings.
 */
public final class FunMapper {

    private FunMapper() {
    }

    public static FunDTO toDTO(Fun fun) {
        FunDTO dto = new FunDTO();
        dto.setComponent(nn(fun.getComponent()));
        dto.setService(nn(fun.getService()));
        dto.setFunction(nn(fun.getFunction()));
        TelbetixDataObj[] objs = {fun.getObj1(), fun.getObj2(), fun.getObj3(), fun.getObj4(), fun.getObj5(), fun.getObj6()};
        for (int i = 0; i < objs.length; i++) {
            TelbetixDataObj obj = objs[i];
            dto.setObj(i + 1, obj == null ? new FunObjectDTO() : new FunObjectDTO(nn(obj.getT()), nn(obj.getP()), nn(obj.getK())));
        }
        dto.setP(nn(fun.getP()));
        dto.setINPUT(nn(fun.getINPUT()));
        dto.setSG(nn(fun.getSG()));
        dto.setSS(nn(fun.getSS()));
        dto.setG(nn(fun.getG()));
        dto.setCRO(nn(fun.getCRO()));
        dto.setNOTIFY(nn(fun.getNOTIFY()));
        return dto;
    }

    public static Fun fromDTO(FunDTO dto) {
        Fun fun = new Fun();
        fun.setComponent(nn(dto.getComponent()));
        fun.setService(nn(dto.getService()));
        fun.setFunction(nn(dto.getFunction()));
        for (int i = 1; i <= 6; i++) {
            FunObjectDTO obj = dto.getObj(i);
            if (obj != null) {
                fun.setObj(i, new TelbetixDataObj(nn(obj.getT()), nn(obj.getP()), nn(obj.getK())));
            }
        }
        fun.setSection("P", dto.getP());
        fun.setSection("INPUT", dto.getINPUT());
        fun.setSection("SG", dto.getSG());
        fun.setSection("SS", dto.getSS());
        fun.setSection("G", dto.getG());
        fun.setSection("CRO", dto.getCRO());
        fun.setSection("NOTIFY", dto.getNOTIFY());
        return fun;
    }

    private static String nn(String s) {
        return s == null ? "" : s;
    }
}
