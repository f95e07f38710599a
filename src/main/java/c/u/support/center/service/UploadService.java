package c.u.support.center.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传服务：文件保存在 app.upload.path 下，通过 /uploads/ 访问
 */
@Slf4j
@Service
public class UploadService {

    private final Path uploadDir;

    public UploadService(@Value("${app.upload.path:uploads/}") String uploadPath) {
        this.uploadDir = Path.of(uploadPath);
    }

    /**
     * 保存上传文件，返回 url、name、size、contentType
     */
    public Map<String, Object> uploadFile(MultipartFile file) throws IOException {
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("上传文件不能为空");
        }
        String originalName = StringUtils.getFilename(file.getOriginalFilename());
        String extension = StringUtils.getFilenameExtension(originalName);
        String storedName = UUID.randomUUID() + (extension != null ? "." + extension : "");

        Files.createDirectories(uploadDir);
        try (InputStream in = file.getInputStream()) {
            Files.copy(in, uploadDir.resolve(storedName));
        }
        log.info("文件已上传: name={}, storedName={}, size={}", originalName, storedName, file.getSize());

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("url", "/uploads/" + storedName);
        result.put("name", originalName);
        result.put("size", file.getSize());
        result.put("contentType", file.getContentType());
        return result;
    }
}
