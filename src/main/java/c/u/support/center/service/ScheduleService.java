/*
 * Holds the duty roster, read from a text file whose path comes from app.schedule.path and
 * defaults to schedule.csv relative to the working directory. refresh parses the file into a map
 * from date to emails at startup, and it can be called again later. Each successful load replaces
 * the old map in one volatile write, so a reader sees either the whole old roster or the whole new
 * one. InviteExpertService uses getOnDutyExperts to turn a date's emails into stored participants.
 */
package c.u.support.center.service;

import c.u.support.center.dto.ParticipantDTO;
import c.u.support.center.repository.ParticipantRepository;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 排班服务：值班表为文本文件，每行 "yyyy-MM-dd,email"，空行和 # 开头的行忽略
 */
@Slf4j
@Service
public class ScheduleService {

    private final ParticipantRepository participantRepository;
    private final ParticipantService participantService;
    private final Path schedulePath;

    /** 日期 -> 值班专家邮箱 */
    private volatile Map<LocalDate, List<String>> roster = Map.of();

    public ScheduleService(ParticipantRepository participantRepository,
                           ParticipantService participantService,
                           @Value("${app.schedule.path:schedule.csv}") String schedulePath) {
        this.participantRepository = participantRepository;
        this.participantService = participantService;
        this.schedulePath = Path.of(schedulePath);
    }

    /**
     * 重新读取排班文件，文件不存在时排班为空
     */
    @PostConstruct
    public void refresh() {
        Map<LocalDate, List<String>> loaded = new HashMap<>();
        // A missing file gives an empty roster instead of failing startup.
        if (Files.exists(schedulePath)) {
            try {
                for (String line : Files.readAllLines(schedulePath, StandardCharsets.UTF_8)) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    // A split limit of 2 keeps any later commas in the email part; for example,
                    // a,b,c gives a and b,c.
                    String[] parts = line.split(",", 2);
                    try {
                        // Repeated lines for the same date keep appending, so an email can appear
                        // twice for one day; order follows the file.
                        loaded.computeIfAbsent(LocalDate.parse(parts[0].trim()), d -> new ArrayList<>())
                                .add(parts[1].trim());
                    } catch (DateTimeParseException | ArrayIndexOutOfBoundsException e) {
                        log.warn("忽略格式错误的排班行: {}", line);
                    }
                }
            } catch (IOException e) {
                // A read failure throws and leaves the previous roster in place; at startup this
                // fails bean creation.
                throw new IllegalArgumentException("排班文件读取失败: " + schedulePath, e);
            }
        } else {
            log.warn("排班文件不存在: {}", schedulePath.toAbsolutePath());
        }
        roster = loaded;
        log.info("排班数据已加载: {} 天", loaded.size());
    }

    /**
     * 获取指定日期的值班专家（只返回已存在的参与者）
     */
    public List<ParticipantDTO> getOnDutyExperts(LocalDate date) {
        // Emails with no stored participant are dropped without notice. Roles are not checked, so
        // any participant on the roster counts.
        return roster.getOrDefault(date, List.of()).stream()
                .map(participantRepository::findByEmail)
                .flatMap(Optional::stream)
                .map(participantService::toDTO)
                .toList();
    }
}
