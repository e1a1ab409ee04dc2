/*
 * Drives the SM41 lights by writing a 3-bit value to a device node through a shell. It keeps the
 * last red, green and blue states so that one light can change without disturbing the others.
 */
package smit.sdk.ledlight;

/**
 * sm41 led
 */
class ShellLedLight implements LedLight {

    private boolean red, green, blue;

    public ShellLedLight() {
        // Writing 0 here makes the stored flags and the device agree from the start.
        setLights(false, false, false);
    }

    @Override
    public void red(boolean enable) {
        setLights(enable, green, blue);
    }

    @Override
    public void green(boolean enable) {
        setLights(red, enable, blue);
    }

    @Override
    public void blue(boolean enable) {
        setLights(red, green, enable);
    }

    @Override
    public void yellow(boolean enable) {
        // Yellow has no bit of its own, so it sets green and blue together and keeps red as it
        // was.
        setLights(red, enable, enable);
    }

    private void setLights(boolean r, boolean g, boolean b) {
        red = r;
        green = g;
        blue = b;
        // The bits are red 4, green 2 and blue 1; for example, red and blue on gives 5.
        int num = 0;
        if (r) num += 4;
        if (g) num += 2;
        if (b) num += 1;
        writeToDevice(num);
    }

    private void writeToDevice(int value) {
        try {
            String cmd = "echo " + value + " >/dev/sm41_pos_leds_dev";
            String[] cmds = {"/system/bin/sh", "-c", cmd};
            Process process = Runtime.getRuntime().exec(cmds);
            process.waitFor();
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void allOff() {
        setLights(false, false, false);
    }

}
