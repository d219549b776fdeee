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
    LEARNING_PATH("learning_path", "Learning Path", R.color.entity_learning_path, true),
    COURSE("course", "Course", R.color.entity_course, true),
    LAB("lab", "Lab", R.color.entity_lab, false),
    LABCHALLENGE("lab_challenge", "Lab Challenge", R.color.entity_lab, false),
    LABSTEP("lab_step", "Lab Step", R.color.entity_lab, false),
    LECTURE("lecture", "Lecture", R.color.entity_course, true),
    BLOGPOST("blog_post", "Blog Post", R.color.entity_resource, false),
    QUIZ("quiz", "Quiz", R.color.entity_quiz, true),
    QUESTION("question", "Question", R.color.entity_quiz, false),
    EXAM("exam", "Exam", R.color.entity_exam, false),
    RESOURCE("resource", "Resource", R.color.entity_resource, true);

    private final String extendedName;
    private final String labelName;
    private final int color;
    private final boolean downloadSupported;
    /** The downloadable class that stores this type's downloads; a plain group for the others. */
    public final Class<?> downloaderComponent = downloaderComponentOf(name());

    StripeType(String extendedName, String labelName, int color, boolean downloadSupported) {
        this.extendedName = extendedName;
        this.labelName = labelName;
        this.color = color;
        this.downloadSupported = downloadSupported;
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

    private static Class<?> downloaderComponentOf(String name) {
        switch (name) {
            case "LEARNING_PATH": return LearningPathDownloadable.class;
            case "COURSE": return CourseDownloadable.class;
            case "LECTURE": return LectureDownloadable.class;
            case "QUIZ": return QuizDownloadable.class;
            case "RESOURCE": return ResourceDownloadable.class;
            default: return GroupEntityDownloadable.class;
        }
    }

    @Override
    public String toString() {
        return extendedName;
    }

    /**
     * Accepts the slug ("learning_path"), the constant's name ("LEARNING_PATH") or a hyphenated
     * slug ("learning-path"); null for anything else.
     */
    public static StripeType createStripeTypeFromString(@Nullable String value) {
        if (value == null) return null;
        for (StripeType type : values()) {
            if (type.extendedName.equalsIgnoreCase(value.replace('-', '_')) || type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
