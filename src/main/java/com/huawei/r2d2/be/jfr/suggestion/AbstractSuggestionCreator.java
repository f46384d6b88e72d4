/*
 * Base for suggestion builders that pick a message catalog by the recording's locale, collect
 * localized entries, and either send or store the result. Subclasses gather data and implement
 * createSuggestion, which fills reportContents through addSuggestion. send replays a stored
 * suggestion once storing has finished for the record type; otherwise it builds one on the fly.
 * saveToFile writes the suggestion in the chosen language, then rewrites the same entries in the
 * other language and writes again.
 */
package com.huawei.r2d2.be.jfr.suggestion;

import com.huawei.r2d2.be.jfr.util.RecordParserUtils;
import com.huawei.r2d2.be.jfr.util.RecordSuggestionCreatorUtil;
import com.huawei.r2d2.be.server.util.LocaleUtil;
import com.huawei.r2d2.be.server.util.OptimizationSuggestion;
import com.huawei.r2d2.be.server.websocket.event.RecordAnalyseReportContent;
import com.huawei.r2d2.be.server.websocket.event.RecordSuggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.springframework.context.i18n.LocaleContextHolder;

public abstract class AbstractSuggestionCreator {

    /**
     * The two catalogs are shared by every instance; a creator uses one as suggestion and the
     * other for translation.
     */
    private static OptimizationSuggestion chineseSuggestion = new OptimizationSuggestion(Locale.SIMPLIFIED_CHINESE);

    private static OptimizationSuggestion englishSuggestion = new OptimizationSuggestion(Locale.ENGLISH);

    protected OptimizationSuggestion suggestion;

    protected String recordingId;

    /**
     * Entries added by addSuggestion; translateAndSaveSuggestion rewrites their title and content
     * in place.
     */
    List<RecordAnalyseReportContent> reportContents;

    private RecordSuggestionCreatorUtil.SuggestionFileName savedFileName;

    private boolean isSavedToFile;

    AbstractSuggestionCreator(String recordingId,
        RecordSuggestionCreatorUtil.SuggestionFileName savedFileName) {
        this.recordingId = recordingId;
        this.savedFileName = savedFileName;
        // Checked once here, so a file written later does not change this flag for the same
        // instance.
        this.isSavedToFile = RecordSuggestionCreatorUtil.checkFileExist(recordingId, savedFileName);
        this.reportContents = new ArrayList<>();
        // The recording's own locale wins; without one the current request locale is used.
        Locale locale = LocaleUtil.getSamplingLocale(recordingId);
        if (locale == null) {
            locale = LocaleContextHolder.getLocale();
        }

        // English gets the English catalog; any other language, not only Chinese, falls back to
        // Chinese.
        if (Objects.equals(locale.getLanguage(), Locale.ENGLISH.getLanguage())) {
            suggestion = englishSuggestion;
        } else {
            suggestion = chineseSuggestion;
        }
    }

    abstract Optional<RecordSuggestion> createSuggestion();

    public void send() {
        if (RecordParserUtils.hasFinishedStoring(recordingId, savedFileName.getRecordType())) {
            RecordSuggestionCreatorUtil.readFromFile(recordingId, savedFileName)
                .ifPresent(suggestion -> RecordSuggestionCreatorUtil.sendData(recordingId,
                    savedFileName.getRecordType(), suggestion));
        } else {
            createSuggestion().ifPresent(recordSuggestion -> RecordSuggestionCreatorUtil.sendData(recordingId,
                savedFileName.getRecordType(), recordSuggestion));
        }
    }

    public boolean isSavedToFile() {
        return isSavedToFile;
    }

    public boolean saveToFile() {
        Optional<RecordSuggestion> optional = createSuggestion();
        optional.ifPresent(report -> RecordSuggestionCreatorUtil.saveToFile(report, recordingId, savedFileName,
            suggestion.getLocale()));

        // save the suggestion in the other language as well
        translateAndSaveSuggestion(optional);
        // The result is true whether or not a suggestion was produced.
        return true;
    }

    void addSuggestion(String titleCode, String contentCode) {
        reportContents.add(new RecordAnalyseReportContent(titleCode, contentCode, suggestion.getValue(titleCode),
            suggestion.getValue(contentCode), null));
    }

    void addSuggestion(String titleCode, String contentCode, String[] args) {
        reportContents.add(new RecordAnalyseReportContent(titleCode, contentCode, suggestion.getValue(titleCode),
            suggestion.getValue(contentCode, args), args));
    }

    private void translateAndSaveSuggestion(Optional<RecordSuggestion> optional) {
        // Picks the catalog of the language not used by suggestion, e.g. English when the first
        // save was Chinese.
        OptimizationSuggestion tmp = suggestion.getLocale().getLanguage().equals(Locale.ENGLISH.getLanguage())
            ? chineseSuggestion
            : englishSuggestion;
        reportContents.forEach(reportContent -> {
            reportContent.setTitle(tmp.getValue(reportContent.getTitleCode()));

            // Entries added without args hold null, so they are rendered without formatting
            // arguments.
            if (reportContent.getArgs() != null) {
                reportContent.setContent(tmp.getValue(reportContent.getContentCode(), reportContent.getArgs()));
            } else {
                reportContent.setContent(tmp.getValue(reportContent.getContentCode()));
            }
        });
        optional.ifPresent(
            report -> RecordSuggestionCreatorUtil.saveToFile(report, recordingId, savedFileName, tmp.getLocale()));
    }
}
