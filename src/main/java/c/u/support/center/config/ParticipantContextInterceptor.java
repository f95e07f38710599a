/*
 * Spring MVC interceptor that works out the caller from the X-User-Email header before each
 * handler runs. It creates a participant with role user the first time an email is seen, and
 * stores the participant in ParticipantContext, where services read it through
 * getCurrentParticipantEntity. The context is cleared after the request completes, and also when
 * asynchronous handling starts.
 */
package c.u.support.center.config;

import c.u.support.center.common.ParticipantContext;
import c.u.support.center.repository.ParticipantRepository;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.AsyncHandlerInterceptor;

/**
 * 根据 X-User-Email / X-User-Name 请求头设置当前用户，不存在则创建为普通用户
 */
@Component
@RequiredArgsConstructor
public class ParticipantContextInterceptor implements AsyncHandlerInterceptor {

    private final ParticipantRepository participantRepository;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        String email = request.getHeader("X-User-Email");
        // A missing header does not reject the request here. The request goes ahead with no
        // participant, and any service that needs one throws, which is reported as HTTP 400.
        if (email == null || email.isBlank()) {
            return true;
        }
        // X-User-Name is used only when a new participant is created; the name of an existing
        // participant stays unchanged.
        ParticipantContext.set(participantRepository.findOrCreateUser(email, request.getHeader("X-User-Name")));
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        ParticipantContext.clear();
    }

    @Override
    public void afterConcurrentHandlingStarted(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // When handling goes asynchronous, Spring calls this on the dispatching thread instead of
        // afterCompletion, so the context is cleared there as well.
        ParticipantContext.clear();
    }
}
