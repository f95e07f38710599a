/*
 * Converts a list of attachment DTOs to a JSON text column and back for JPA, using one shared
 * Jackson ObjectMapper. Writing and reading treat failures differently: a failed write quietly
 * yields null, while a failed read throws.
 */
package c.u.support.center.common;

import c.u.support.center.dto.AttachmentDTO;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.List;

/**
 * AttachmentDTO 列表 JSON 转换器
 * Entity 层属性自动序列化/反序列化为 JSON 字符串
 */
@Converter
public class AttachmentListJsonConverter implements AttributeConverter<List<AttachmentDTO>, String> {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String convertToDatabaseColumn(List<AttachmentDTO> attribute) {
        // A null list is stored as a null column, not as an empty JSON array.
        if (attribute == null) return null;
        try {
            return MAPPER.writeValueAsString(attribute);
        } catch (Exception e) {
            // Any serialization exception is swallowed, so the column is written as null, the same
            // as for a null list.
            return null;
        }
    }

    @Override
    public List<AttachmentDTO> convertToEntityAttribute(String dbData) {
        // A null, empty or whitespace-only column reads back as null rather than an empty list.
        if (dbData == null || dbData.isBlank()) return null;
        try {
            return MAPPER.readValue(dbData, new TypeReference<List<AttachmentDTO>>() {});
        } catch (Exception e) {
            // The exception message includes the raw column text, so the bad row can be seen in
            // logs.
            throw new IllegalStateException("附件 JSON 无法读取: " + dbData, e);
        }
    }
}
