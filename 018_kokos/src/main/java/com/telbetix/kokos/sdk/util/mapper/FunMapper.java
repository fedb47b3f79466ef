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
        dto.setComponent(orEmpty(fun.getComponent()));
        dto.setService(orEmpty(fun.getService()));
        dto.setFunction(orEmpty(fun.getFunction()));
        TelbetixDataObj[] objs = {fun.getObj1(), fun.getObj2(), fun.getObj3(), fun.getObj4(), fun.getObj5(), fun.getObj6()};
        for (int i = 0; i < objs.length; i++) {
            TelbetixDataObj obj = objs[i];
            dto.setObj(i + 1, obj == null ? new FunObjectDTO() : new FunObjectDTO(orEmpty(obj.getT()), orEmpty(obj.getP()), orEmpty(obj.getK())));
        }
        dto.setP(orEmpty(fun.getP()));
        dto.setINPUT(orEmpty(fun.getINPUT()));
        dto.setSG(orEmpty(fun.getSG()));
        dto.setSS(orEmpty(fun.getSS()));
        dto.setG(orEmpty(fun.getG()));
        dto.setCRO(orEmpty(fun.getCRO()));
        dto.setNOTIFY(orEmpty(fun.getNOTIFY()));
        return dto;
    }

    public static Fun fromDTO(FunDTO dto) {
        Fun fun = new Fun();
        fun.setComponent(orEmpty(dto.getComponent()));
        fun.setService(orEmpty(dto.getService()));
        fun.setFunction(orEmpty(dto.getFunction()));
        for (int i = 1; i <= 6; i++) {
            FunObjectDTO obj = dto.getObj(i);
            if (obj != null) {
                fun.setObj(i, new TelbetixDataObj(orEmpty(obj.getT()), orEmpty(obj.getP()), orEmpty(obj.getK())));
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

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
