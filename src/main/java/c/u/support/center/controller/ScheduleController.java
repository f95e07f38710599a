/*
 * Returns the experts on duty for a given day and triggers a reload of schedule data, delegating
 * both to ScheduleService.
 */
package c.u.support.center.controller;

import c.u.support.center.common.ApiResponse;
import c.u.support.center.dto.ParticipantDTO;
import c.u.support.center.service.ScheduleService;

import java.time.LocalDate;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 排班管理接口
 */
@RestController
@RequestMapping("/api/v1/schedule")
@RequiredArgsConstructor
public class ScheduleController {

    private final ScheduleService scheduleService;

    /**
     * 获取值班专家（未指定日期时取当天）
     */
    @GetMapping("/on-duty")
    public ApiResponse<List<ParticipantDTO>> getOnDutyExperts(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date) {
        // The date parameter is parsed in ISO year-month-day form; when it is omitted it binds as
        // null and is replaced below.
        if (date == null) {
            // LocalDate.now() uses the server's default time zone, so near midnight "today" can
            // differ from the caller's date.
            date = LocalDate.now();
        }
        return ApiResponse.success(scheduleService.getOnDutyExperts(date));
    }

    /**
     * 刷新排班数据
     */
    @PostMapping("/refresh")
    public ApiResponse<String> refreshSchedule() {
        // The refresh runs inside the request, and the fixed confirmation text is returned only
        // after it completes without an exception.
        scheduleService.refresh();
        return ApiResponse.success("排班数据已刷新");
    }
}
