/*
 * Attaches the participant-context interceptor to every request path under /api/v1, and serves
 * files from the configured upload directory under the /uploads URL prefix.
 */
package c.u.support.center.config;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Web MVC 配置
 */
@Configuration
@RequiredArgsConstructor
public class WebMvcConfig implements WebMvcConfigurer {

    private final ParticipantContextInterceptor participantContextInterceptor;

    /**
     * Falls back to the relative directory uploads/ when app.upload.path is not set.
     */
    @Value("${app.upload.path:uploads/}")
    private String uploadPath;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(participantContextInterceptor)
                .addPathPatterns("/api/v1/**");
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // The location is built by plain concatenation with file:, so a configured path should end
        // with a slash, as the default does, to be read as a directory.
        registry.addResourceHandler("/uploads/**")
                .addResourceLocations("file:" + uploadPath);
    }
}
