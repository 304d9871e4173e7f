package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StepDistanceCalculatorTest {

    @Test
    public void notificationDistanceUsesDefaultStrideWithoutProfile() {
        // StepCounterService asks with no height or weight: 0.72 m a step.
        double meters = StepDistanceCalculator.distanceMeters(1000, 0, 0);
        assertEquals(720.0, meters, 0.001);
        assertEquals("≈ 720 متر", StepDistanceCalculator.formatDistanceFa(meters));
        assertEquals("≈ 1.44 کیلومتر", StepDistanceCalculator.formatDistanceFa(
                StepDistanceCalculator.distanceMeters(2000, 0, 0)));
    }

    @Test
    public void strideFollowsHeightAndBmiBand() {
        // 170 cm, 90 kg: BMI 31.1, so 0.414 × 1.70 × 0.94.
        assertEquals(0.414 * 1.70 * 0.94, StepDistanceCalculator.strideLengthMeters(170, 90), 1e-9);
        // 170 cm, 50 kg: BMI 17.3, so the stride grows by 3%.
        assertEquals(0.414 * 1.70 * 1.03, StepDistanceCalculator.strideLengthMeters(170, 50), 1e-9);
        // A very short height is held at the 0.4 m floor.
        assertEquals(0.4, StepDistanceCalculator.strideLengthMeters(80, 0), 1e-9);
        assertEquals(0, StepDistanceCalculator.distanceMeters(0, 170, 70), 0);
        assertEquals("", StepDistanceCalculator.formatDistanceFa(0));
    }
}
