package smit.sdk.ledlight;

/**
 * sm41 led
 */
class ShellLedLight implements LedLight {

    public ShellLedLight() {
        setLights(false, false, false);
    }

    @Override
    public void red(boolean enable) {
        setLights(enable, false, false);
    }

    @Override
    public void green(boolean enable) {
        setLights(false, enable, false);
    }

    @Override
    public void blue(boolean enable) {
        setLights(false, false, enable);
    }

    @Override
    public void yellow(boolean enable) {
        setLights(false, enable, enable);
    }

    private void setLights(boolean r, boolean g, boolean b) {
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
            Runtime.getRuntime().exec(cmds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void allOff() {
        setLights(false, false, false);
    }

}
