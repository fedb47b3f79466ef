package com.telbetix.kokos.sdk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.dto.ExecuteFunPayloadDTO;
import com.telbetix.kokos.sdk.util.mapper.ExecutionContextMapper;
import com.telbetix.kokos.sdk.util.mapper.FunMapper;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PayloadUtilsTest {

    @Test
    void quotesAndBackslashesInPropertiesAndRegistryStayValues() throws Exception {
        ExecutionContext context = new ExecutionContext();
        context.getUser().setProperties(new HashMap<>(Map.of("title", "say \"hi\"", "dir", "C:\\data")));
        context.getApp().getRegistry().getServices().put("SRV", "a\"b");
        String json = PayloadUtils.serialize(new ExecuteFunPayloadDTO(FunMapper.toDTO(Fun.fromString("F(EXB;SRV;LIS)")),
                ExecutionContextMapper.toDTO(context)));

        JsonNode root = new ObjectMapper().readTree(json);
        assertEquals(Map.of("title", "say \"hi\"", "dir", "C:\\data"),
                new ObjectMapper().convertValue(root.at("/context/user/properties"), Map.class));
        assertEquals("a\"b", root.at("/context/app/registry/services/SRV").asText());
    }
}
