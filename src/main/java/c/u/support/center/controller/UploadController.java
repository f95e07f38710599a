/*
 * Accepts a multipart upload in the form field named "file" at POST /api/v1/uploads and returns
 * the map built by UploadService inside ApiResponse.success.
 */
package c.u.support.center.controller;

import c.u.support.center.common.ApiResponse;
import c.u.support.center.service.UploadService;

import java.io.IOException;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传接口
 */
@RestController
@RequestMapping("/api/v1/uploads")
@RequiredArgsConstructor
public class UploadController {

    private final UploadService uploadService;

    @PostMapping
    public ApiResponse<Map<String, Object>> upload(@RequestParam("file") MultipartFile file) throws IOException {
        // An IOException from the service is declared and propagates out of the handler rather
        // than being wrapped in an ApiResponse.
        return ApiResponse.success(uploadService.uploadFile(file));
    }
}
