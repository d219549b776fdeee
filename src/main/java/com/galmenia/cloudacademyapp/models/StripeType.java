/*
 * Lists the platform's content types, each with its API slug, display label, color resource and
 * the downloadable class that saves it. Types given no downloader get GroupEntityDownloadable as
 * downloaderComponent and report isDownloadSupported as false, so callers test the flag before
 * relying on the class. createStripeTypeFromString maps text back to a constant, checking
 * constants in declaration order and returning the first that matches.
 */
package com.galmenia.cloudacademyapp.models;

import androidx.annotation.Nullable;

import com.galmenia.cloudacademyapp.downloads.model.base.GroupEntityDownloadable;
import com.galmenia.cloudacademyapp.downloads.model.entity.CourseDownloadable;
import com.galmenia.cloudacademyapp.downloads.model.entity.LearningPathDownloadable;
import com.galmenia.cloudacademyapp.downloads.model.entity.LectureDownloadable;
import com.galmenia.cloudacademyapp.downloads.model.entity.QuizDownloadable;
import com.galmenia.cloudacademyapp.downloads.model.entity.ResourceDownloadable;
import com.qa.application.R;

/**
 * The platform's content types. toString() gives the slug the API uses for the type.
 */
public enum StripeType {
    LEARNING_PATH("learning_path", "Learning Path", R.color.entity_learning_path, LearningPathDownloadable.class),
    COURSE("course", "Course", R.color.entity_course, CourseDownloadable.class),
    LAB("lab", "Lab", R.color.entity_lab, null),
    LABCHALLENGE("lab_challenge", "Lab Challenge", R.color.entity_lab, null),
    LABSTEP("lab_step", "Lab Step", R.color.entity_lab, null),
    LECTURE("lecture", "Lecture", R.color.entity_course, LectureDownloadable.class),
    BLOGPOST("blog_post", "Blog Post", R.color.entity_resource, null),
    QUIZ("quiz", "Quiz", R.color.entity_quiz, QuizDownloadable.class),
    QUESTION("question", "Question", R.color.entity_quiz, null),
    EXAM("exam", "Exam", R.color.entity_exam, null),
    RESOURCE("resource", "Resource", R.color.entity_resource, ResourceDownloadable.class);

    private final String extendedName;
    private final String labelName;
    private final int color;
    /**
     * True exactly when a downloader class was passed in; downloaderComponent alone cannot tell,
     * because it falls back to the base class.
     */
    private final boolean downloadSupported;

    /**
     * The downloadable that saves this kind of content; its simple name starts the download tags.
     */
    public final Class<? extends GroupEntityDownloadable> downloaderComponent;

    StripeType(String extendedName, String labelName, int color, @Nullable Class<? extends GroupEntityDownloadable> downloader) {
        this.extendedName = extendedName;
        this.labelName = labelName;
        this.color = color;
        this.downloadSupported = downloader != null;
        // Never null, so getSimpleName can be called on it for every constant.
        this.downloaderComponent = downloader != null ? downloader : GroupEntityDownloadable.class;
    }

    public String getExtendedName() {
        return extendedName;
    }

    public String getLabelName() {
        return labelName;
    }

    public int getColor() {
        return color;
    }

    public boolean isDownloadSupported() {
        return downloadSupported;
    }

    @Override
    public String toString() {
        return extendedName;
    }

    /**
     * Accepts the slug ("learning_path"), the constant's name ("LEARNING_PATH"), a hyphenated
     * slug ("learning-path") or the simple name of its downloadable ("CourseDownloadable");
     * null for anything else.
     */
    public static StripeType createStripeTypeFromString(@Nullable String value) {
        if (value == null) return null;
        for (StripeType type : values()) {
            // Only the slug test turns hyphens into underscores, and only the downloadable test is
            // case-sensitive. Example: "Learning-Path" becomes "Learning_Path", which matches
            // "learning_path" ignoring case. The downloadSupported guard keeps
            // "GroupEntityDownloadable" from matching LAB and the other types that share the
            // fallback class.
            if (type.extendedName.equalsIgnoreCase(value.replace('-', '_')) || type.name().equalsIgnoreCase(value)
                    || (type.downloadSupported && type.downloaderComponent.getSimpleName().equals(value))) {
                return type;
            }
        }
        return null;
    }
}
