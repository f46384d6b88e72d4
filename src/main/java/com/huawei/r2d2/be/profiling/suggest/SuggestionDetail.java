/*
 * Holds one suggestion entry with its text, possible impacts, optional child entries and integer
 * codes for display type and category. The label decides which callback map the dispatcher uses.
 * Instances are made through the builder, and toBuilder allows altered copies.
 */
package com.huawei.r2d2.be.profiling.suggest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.r2d2.be.gc.entity.base.BaseEntity;

import java.util.List;
import java.util.Locale;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Description: SuggestionDetail
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Builder(toBuilder = true)
public class SuggestionDetail implements BaseEntity {
    /**
     * The UI type and label constants overlap at value 1, so a number only has meaning against the
     * field it is stored in.
     */
    public static final int UI_TYPE_STRING = 0;
    public static final int UI_TYPE_CHART = 1;
    public static final int LABEL_OVERVIEW = 1;
    public static final int LABEL_GC = 2;
    public static final int LABEL_MEMORY = 3;
    public static final int LABEL_CONNECTION_POOL = 4;
    public static final int LABEL_GC_LOG = 5;
    public static final int LABEL_THREAD_DUMP = 6;
    private static final long serialVersionUID = 1789353042316323679L;

    /**
     * content including title, potential stuff and suggestion
     */
    private String title;
    private List<String> potentialStuff;
    private String suggestion;

    /**
     * children suggestion detail list
     */
    private List<SuggestionDetail> subList;


    /**
     * Excluded from Jackson serialization and deserialization, so these names and the locale are
     * not part of the JSON form.
     */
    @JsonIgnore
    private String titleName;
    @JsonIgnore
    private String suggestionName;
    @JsonIgnore
    private Locale locale;

    private int uiType;
    /**
     * Holds one of the LABEL constants; the value 4 routes the entry to connection-pool callbacks.
     */
    private int label;
    private String subLabel;
}
