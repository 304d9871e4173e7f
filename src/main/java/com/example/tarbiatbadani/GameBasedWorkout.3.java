package com.example.tarbiatbadani;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the nested phase and image types are used in this class.
 */
public class GameBasedWorkout {
    private String id;
    private String name;
    private int duration;
    private String description;
    private String backgroundMusicUrl;
    private String backgroundMusicName;

    // Nested classes
    // Workout phase model class
    public static class WorkoutPhase {
        /**
         * customized, phaseId and restExtraSeconds are set by no constructor, so they stay false
         * or 0 until their setters are called.
         */
        private boolean customized;
        private int phaseId;
        private String phaseType;
        private int restExtraSeconds;
        private String name;
        private double duration;
        private String description;
        private String imageUrl; // URL to the image (used when no image list is set)
        private String imageName; // Name of the image file (used when no image list is set)
        private List<PhaseImage> images; // List of images for this phase
        private String exerciseType;
        private String instructions; // Instructions text for the user
        private String backgroundMusicUrl; // URL to the phase-specific background music
        private String backgroundMusicName; // Name of the phase-specific background music file

        public WorkoutPhase(String name, double duration, String description) {
            this.name = name;
            this.duration = duration;
            this.description = description;
            this.imageUrl = null;
            this.imageName = null;
            this.images = new ArrayList<>();
            this.exerciseType = null;
            this.instructions = null;
            this.backgroundMusicUrl = null; // Optional phase-specific background music
            this.backgroundMusicName = null; // Optional phase-specific background music file name
        }

        public WorkoutPhase(String name, double duration, String description, String imageUrl, String imageName,
                String exerciseType, String instructions) {
            // The basic constructor creates the empty image list, so every overload starts with a
            // non-null list. The fields it sets to null are then overwritten here.
            this(name, duration, description); // Call the basic constructor
            this.imageUrl = imageUrl;
            this.imageName = imageName;
            this.exerciseType = exerciseType;
            this.instructions = instructions;
        }

        public WorkoutPhase(String name, double duration, String description, String imageUrl, String imageName,
                String exerciseType, String instructions, String backgroundMusicUrl, String backgroundMusicName) {
            this(name, duration, description, imageUrl, imageName, exerciseType, instructions); // Call existing
                                                                                               // constructor
            this.backgroundMusicUrl = backgroundMusicUrl;
            this.backgroundMusicName = backgroundMusicName;
        }

        public String getName() {
            return name;
        }

        public double getDuration() {
            return duration;
        }

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            // Return first image if available, otherwise fall back to single image
            if (images != null && !images.isEmpty()) {
                return images.get(0).getImageUrl();
            }
            return imageUrl;
        }

        public String getImageName() {
            // Return first image if available, otherwise fall back to single image
            if (images != null && !images.isEmpty()) {
                return images.get(0).getImageName();
            }
            return imageName;
        }

        public List<PhaseImage> getImages() {
            return images;
        }

        public String getExerciseType() {
            return exerciseType;
        }

        public String getInstructions() {
            return instructions;
        }

        public String getBackgroundMusicUrl() {
            return backgroundMusicUrl;
        }

        public String getBackgroundMusicName() {
            return backgroundMusicName;
        }

        public int getPhaseId() {
            return phaseId;
        }

        public boolean isCustomized() {
            return customized;
        }

        public String getPhaseType() {
            // Callers never see null; a phase whose type was never set reads as "exercise".
            return phaseType != null ? phaseType : "exercise";
        }

        public boolean isRestPhase() {
            // Checks the raw field rather than getPhaseType(), so a null type is never mistaken
            // for "exercise" here; equalsIgnoreCase on a null argument just returns false.
            if ("rest".equalsIgnoreCase(phaseType)) {
                return true;
            }
            // Fallback for phases with no "rest" type: any name containing this word counts as a
            // rest phase.
            return name != null && name.contains("استراحت");
        }

        public int getRestExtraSeconds() {
            return restExtraSeconds;
        }

        public void setDuration(double duration) {
            this.duration = duration;
        }

        public void setPhaseId(int phaseId) {
            this.phaseId = phaseId;
        }

        public void setCustomized(boolean customized) {
            this.customized = customized;
        }

        public void setPhaseType(String phaseType) {
            this.phaseType = phaseType;
        }

        public void setRestExtraSeconds(int restExtraSeconds) {
            this.restExtraSeconds = restExtraSeconds;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setImageName(String imageName) {
            this.imageName = imageName;
        }

        public void setImages(List<PhaseImage> images) {
            // Null is replaced with an empty list, so images is never null after construction or
            // this call. The given list itself is stored, not copied, so later changes to it show
            // up here.
            this.images = images != null ? images : new ArrayList<>();
        }

        public void setExerciseType(String exerciseType) {
            this.exerciseType = exerciseType;
        }

        public void setInstructions(String instructions) {
            this.instructions = instructions;
        }

        public void setBackgroundMusicUrl(String backgroundMusicUrl) {
            this.backgroundMusicUrl = backgroundMusicUrl;
        }

        public void setBackgroundMusicName(String backgroundMusicName) {
            this.backgroundMusicName = backgroundMusicName;
        }

        // Nested class for phase images
        public static class PhaseImage {
            private int id;
            private String imageUrl;
            private String imageName; // Name of the image file
            private int imageOrder; // Position of the image within the phase

            public PhaseImage(int id, String imageUrl, String imageName, int imageOrder) {
                this.id = id;
                this.imageUrl = imageUrl;
                this.imageName = imageName;
                this.imageOrder = imageOrder;
            }

            public int getId() {
                return id;
            }

            public String getImageUrl() {
                return imageUrl;
            }

            public String getImageName() {
                return imageName;
            }

            public int getImageOrder() {
                return imageOrder;
            }
        }
    }
}
