/*
 * JPA converter that stores a List<Long> as one JSON text column and reads it back as a mutable
 * ArrayList, so entity code can add IDs to the list in place.
 */
package c.u.support.center.common;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.ArrayList;
import java.util.List;

/**
 * Long 列表 JSON 转换器
 * Entity 层属性自动序列化/反序列化为 JSON 字符串，读回时总是可修改的列表
 */
@Converter
public class LongListJsonConverter implements AttributeConverter<List<Long>, String> {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String convertToDatabaseColumn(List<Long> attribute) {
        if (attribute == null) return null;
        try {
            return MAPPER.writeValueAsString(attribute);
        } catch (Exception e) {
            // A serialization failure writes null to the column instead of failing the save.
            return null;
        }
    }

    @Override
    public List<Long> convertToEntityAttribute(String dbData) {
        // A null or blank column reads as an empty mutable list, never null, so callers can call
        // contains or add without null checks.
        if (dbData == null || dbData.isBlank()) return new ArrayList<>();
        try {
            // Copied into an ArrayList so the result is mutable whatever list type Jackson
            // returns.
            return new ArrayList<>(MAPPER.readValue(dbData, new TypeReference<List<Long>>() {}));
        } catch (Exception e) {
            // Malformed JSON fails the read instead of silently losing IDs.
            throw new IllegalStateException("ID 列表 JSON 无法读取: " + dbData, e);
        }
    }
}
