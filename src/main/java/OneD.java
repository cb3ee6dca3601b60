/*
 * Simulates a one-dimensional electromagnetic wave with the finite-difference time-domain method
 * and animates the electric field in a Swing window. Electric values sit on 301 grid points and
 * magnetic values on the 300 cells between them. A dielectric slab between the indices left and
 * right slows the wave, and the right end injects either a sine wave or a single pulse. A
 * background thread repeatedly calls step and then drawField while running and not paused, and
 * sleeps 30 ms between passes. Buttons, sliders and radio buttons change the flags and parameters
 * that loop reads; step, drawField and initField all lock the frame, and paint takes the same
 * lock.
 */
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as both the window and the worker thread's Runnable, so all simulation state is shared
 * fields guarded by the frame's monitor.
 */
public class OneD extends JFrame implements Runnable {

    /** constructor */
    public OneD() {
        // Components must exist before initField, which reads the sliders and draws into the
        // panel. The thread is assigned only afterwards, so jSlider2's listener, which checks for
        // a null thread, ignores events raised while defaults are set.
        initComponents();
        initField();
        // Created but not started; the first press of start starts it.
        thread = new Thread(this);
    }

    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        jPanel1 = new JPanel();
        jSlider1 = new JSlider();
        jSlider2 = new JSlider();
        jButton1 = new JButton();
        jButton2 = new JButton();
        jButton3 = new JButton();
        jRadioButton1 = new JRadioButton();
        jRadioButton2 = new JRadioButton();
        jSlider3 = new JSlider();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        jPanel1.setBackground(new Color(255, 255, 255));
        jPanel1.setBorder(BorderFactory.createEtchedBorder());

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The panel has a fixed preferred size and no children; it is only the surface that paint
        // copies the field image onto.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 605, Short.MAX_VALUE));
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 217, Short.MAX_VALUE));

        // Holds ten times epsr, so the range 10 to 40 gives epsr 1.0 to 4.0. It has no listener
        // and is read only when initField runs.
        jSlider1.setMajorTickSpacing(5);
        jSlider1.setMaximum(40);
        jSlider1.setMinimum(10);
        jSlider1.setPaintTicks(true);

        // Left edge of the material in grid cells, 0 to 150; right is fixed at 150, so left never
        // passes it.
        jSlider2.setMajorTickSpacing(25);
        jSlider2.setMaximum(150);
        jSlider2.setPaintTicks(true);
        jSlider2.setValue(100);
        jSlider2.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                jSlider2StateChanged(evt);
            }
        });

        jButton1.setText("start");
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jButton2.setText("pause");
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jButton3.setText("step");
        jButton3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        buttonGroup1.add(jRadioButton1);
        jRadioButton1.setSelected(true);
        jRadioButton1.setText("sinusoidal");
        jRadioButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButton1ActionPerformed(evt);
            }
        });

        buttonGroup1.add(jRadioButton2);
        jRadioButton2.setText("pulse");
        jRadioButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButton2ActionPerformed(evt);
            }
        });

        // Timesteps per period, 32 to 256. The listener updates cycle at once, while tmax keeps
        // the value computed at the last initField.
        jSlider3.setMajorTickSpacing(32);
        jSlider3.setMaximum(256);
        jSlider3.setMinimum(32);
        jSlider3.setMinorTickSpacing(16);
        jSlider3.setPaintTicks(true);
        jSlider3.setValue(128);
        jSlider3.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                jSlider3StateChanged(evt);
            }
        });

        jLabel1.setText("wavelength");

        jLabel2.setText("permittivity");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap(35, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addComponent(jLabel1)
                .addGap(0, 0, Short.MAX_VALUE))
                .addComponent(jSlider3, 0, 0, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButton1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButton2)
                .addGap(18, 18, 18)
                .addComponent(jButton3, GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jButton2, GroupLayout.PREFERRED_SIZE, 73, GroupLayout.PREFERRED_SIZE)
                .addGap(26, 26, 26)
                .addComponent(jButton1, GroupLayout.PREFERRED_SIZE, 73, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jSlider2, GroupLayout.PREFERRED_SIZE, 315, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jSlider1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jLabel2)
                .addGap(108, 108, 108)))
                .addGap(33, 33, 33)))));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel2)
                .addGap(1, 1, 1)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addComponent(jSlider2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel1)
                .addGap(0, 0, Short.MAX_VALUE))
                .addGroup(layout.createSequentialGroup()
                .addGap(24, 24, 24)
                .addComponent(jSlider3, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                .addGap(24, 24, 24))))
                .addGroup(layout.createSequentialGroup()
                .addComponent(jSlider1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(24, 24, 24)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jButton1)
                .addComponent(jButton3)
                .addComponent(jButton2)
                .addComponent(jRadioButton2)
                .addComponent(jRadioButton1))
                .addGap(24, 24, 24)))));

        pack();
    }

    /**
     * Each start clears the fields and rebuilds the permittivity profile through initField. End
     * only stops the worker from stepping, leaving the last field on screen while the thread keeps
     * looping.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {
        running = !running;         // toggle
        if (running) {              // start field
            initField();
            if (!thread.isAlive()) { // a thread can only be started once
                thread.start();
            }
            jButton1.setText("end");
        } else {                    // end
            jButton1.setText("start");
        }
    }

    private void jButton2ActionPerformed(ActionEvent evt) {
        pause = !pause;             // toggle
        if (pause) {                // pause simulation
            jButton2.setText("cont.");
        } else {                    // continue
            jButton2.setText("pause");
        }
    }

    /**
     * Advances one timestep on the event thread; it runs only while paused, when the worker is
     * idle.
     */
    private void jButton3ActionPerformed(ActionEvent evt) {
        if (running && pause) {     // only in pause mode
            step();
            drawField();
        }                           // interactive field display
    }

    /**
     * drawField redraws the barrier at the new edge at once, but repsr is rebuilt only by
     * initField, so the wave meets the new edge only after the next start.
     */
    private void jSlider2StateChanged(ChangeEvent evt) {
        if (thread != null) {
            left = jSlider2.getValue();
            drawField();                    // interactively
        }
    }

    private void jRadioButton1ActionPerformed(ActionEvent evt) {
        continuous = true;
    }

    /**
     * Takes effect on the next step without clearing the field; see step for how the pulse source
     * behaves.
     */
    private void jRadioButton2ActionPerformed(ActionEvent evt) {
        continuous = false;
    }

    private void jSlider3StateChanged(ChangeEvent evt) {
        cycle = jSlider3.getValue();        // change wavelength
    }

    /** method to initialize fields */
    private synchronized void initField() {
        // Arrays are allocated on the first call only: size 600 / dx 2 gives 300 H cells and 301 E
        // points, one E at each end of every H cell. Later calls reuse and zero them.
        if (eField == null) {               // initialisation
            hField = new double[size / dx];
            eField = new double[hField.length + 1];
            repsr = new double[hField.length + 1];
            // Pushes the defaults into the sliders so the read of jSlider1 below returns epsr: 3.0
            // becomes 30, then 30 / 10. = 3.0.
            jSlider2.setValue(left);        // set default
            jSlider1.setValue((int) (epsr * 10.));
            tmax = tmax0 / cycle * cycle;
        }
        epsr = jSlider1.getValue() / 10.;   // permittivity (user choice)
        for (int n = 0; n < eField.length; n++) { // no field at start
            eField[n] = 0.;
        }
        for (int n = 0; n < hField.length; n++) { // no field at start
            hField[n] = 0.;
        }
        // Outside the material the E coefficient is D = 0.5; cells left through right inclusive
        // get D / epsr, about 0.167 for epsr 3, which slows the wave there.
        for (int n = 0; n < repsr.length; n++) { // set permittivity
            repsr[n] = D;
        }
        for (int n = left; n <= right; n++) { // set material constant
            repsr[n] = D / epsr;
        }
        // sqrt(D * repsr) is the wave speed in cells per step at the right end, which lies outside
        // the slab: sqrt(0.25) = 0.5, so DT = 0.5 / 1.5 = 1/3. The same DT is applied at both ends
        // in step.
        DT = (1. - Math.sqrt(D * repsr[hField.length])) / (1. + Math.sqrt(D * repsr[hField.length]));
        time = 0;
        // Rounds tmax0 down to whole periods so the wrap of time causes no jump in the sine: 1200
        // / 128 = 9 in integer division, so tmax = 1152.
        tmax = tmax0 / cycle * cycle;
        drawField();                        // draws material barrier
    }

    /** method to paint the field data */
    private synchronized void drawField() {
        // The image and its offsets are fixed on the first call, from the panel size pack()
        // produced; later resizing does not change them.
        if (buffer == null) {               // initialise field images
            width = jPanel1.getWidth();
            height = jPanel1.getHeight();
            buffer = createImage(width, height);
            // Centres the 600-pixel grid: a 605-pixel panel gives x0 = 2.
            x0 = (width - size) / 2;        // address offset
            y0 = height / 2;                    // address offset
            // Fits field values ±2 with an 8-pixel margin: height 217 gives y0 = 108 and yscale =
            // (108 - 8) / 2 = 50.
            yscale = (y0 - 8) / 2;
            bgr = buffer.getGraphics();
            bgr.setColor(Color.BLACK);
        }
        bgr.setColor(Color.WHITE);
        bgr.fillRect(0, 0, width, height);  // overpaint with white
        bgr.setColor(Color.BLUE);           // draw scale marks at material boundaries
        // Ticks at field values -1.5 to 1.5 in steps of D, two cells wide, centred on each
        // material edge.
        for (int n = -3; n < 4; n++) {
            bgr.drawLine(posX(left - 1), posY(D * n), posX(left + 1), posY(D * n));
            bgr.drawLine(posX(right - 1), posY(D * n), posX(right + 1), posY(D * n));
        }
        bgr.setColor(Color.RED);            // draw material barrier
        // Spans field values +2 down to -2, which is pixel rows 8 to 208 for the default panel.
        bgr.drawRect(posX(left), posY(2.), posX(right) - posX(left), 4 * (int) yscale);
        bgr.setColor(Color.BLACK);          // draw E field
        int xOld = posX(0);
        int yOld = posY(eField[0]);
        for (int n = 1; n < eField.length; n++) {
            int x = posX(n);
            int y = posY(eField[n]);
            bgr.drawLine(xOld, yOld, x, y);
            xOld = x;
            yOld = y;
        }
        // Only schedules paint on the event thread, which copies buffer onto the panel.
        repaint();
    }


    int posX(int x) {
        return x0 + x * dx;
    }

    /**
     * Positive field values go up; adding 0.5 before the cast rounds non-negative products to the
     * nearest pixel, e.g. posY(1.0) = 108 - 50 = 58.
     */
    int posY(double y) {
        return y0 - (int) (0.5 + yscale * y);
    }

    /**
     * Draws the frame's children first, then copies the field image directly onto the panel's
     * graphics, on top of its white background.
     */
    @Override
    public void paint(Graphics g) {         // paint image of display
        super.paint(g);                     // call parents paint()
        synchronized (this) {               // not while drawField fills the buffer
            if (buffer != null) {
                Graphics gp = jPanel1.getGraphics();
                gp.drawImage(buffer, 0, 0, null); // display buffer image
                gp.dispose();
            }
        }
    }

    /** implement Runnable interface */
    public void run() {
        // Never exits; while stopped or paused it only sleeps, so start, pause and step take
        // effect within one 30 ms pass. Interruptions are ignored.
        while(true) {
            if (running && !pause) {
                step();
                drawField();            // interactive field display
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
        }
    }

    // method to implement FDTD step
    private synchronized void step() {
        // The first step after initField uses time 1, and the pulse repeats every tmax steps.
        time = (time + 1) % tmax;
        // ==================== E - field  ======================
        eField[0] = eField[1] + DT * eField[0];     // left  boundary
        // Each end uses newEnd = oldNeighbour + DT * (oldEnd - newNeighbour), done in two halves.
        // The half with old values goes into the end slot before the loop overwrites eField[1] and
        // eField[299], and the rest is subtracted afterwards. The loop never writes the end slots.
        eField[hField.length] = eField[hField.length - 1]
                + DT * eField[hField.length];       // right boundary
        // Interior E changes with the difference of the neighbouring H values, scaled per point by
        // repsr.
        for (int n = 1; n < hField.length; n++) {    // new E - field
            eField[n] += repsr[n] * (hField[n] - hField[n - 1]);
        }
        eField[0] -= DT * eField[1];                // left  boundary
        // In sine mode the right end is overwritten every step, discarding the boundary
        // half-update above.
        if (continuous) {                        // sine
            eField[hField.length] = Math.sin(2 * Math.PI * time / cycle);
        } else if (time <= 2 * cycle) {             // Gaussian pulse
            // t runs from just under π at time 1 to -π at time 2 * cycle, so the pulse 1.25 t
            // exp(-t²/2) starts and ends near ±0.028 and peaks near ±0.76 at t = ±1.
            double t = Math.PI * (cycle - time) / cycle;
            eField[hField.length] = 1.25 * t * Math.exp(-0.5 * Math.pow(t, 2));
        } else {
            // Once the pulse is over, the right end completes the same update as the left end,
            // until time wraps and the pulse restarts.
            eField[hField.length] -= DT * eField[hField.length - 1];// right boundary
        }
        // ==================== H - field  ======================
        for (int n = 0; n < hField.length; n++) { // new H - field
            // H is updated after E, using the new E values.
            hField[n] += D * (eField[n + 1] - eField[n]);
        }
    }

    /**
     * Selects Nimbus if installed, logging any failure and keeping the default look, then builds
     * and shows the frame on the event thread.
     */
    public static void main(String[] args) {
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(OneD.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(OneD.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(OneD.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(OneD.class.getName()).log(Level.SEVERE, null, ex);
        }

        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new OneD().setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify
    private ButtonGroup buttonGroup1;
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JRadioButton jRadioButton1;
    private JRadioButton jRadioButton2;
    private JSlider jSlider1;
    private JSlider jSlider2;
    private JSlider jSlider3;
    // End of variables declaration

    private int left = 100;                 // left  boundary of material
    /**
     * No control changes it, so the slab always ends at index 150.
     */
    private int right = 150;                // right boundary of material
    private double epsr = 3.;               // relative permittivity
    /**
     * Written by the event thread and read by the worker.
     */
    private Boolean running = false;        // start running mode
    private Boolean pause = false;          // pause mode
    private Thread thread;
    private int delay = 30;                 // sleep time in Thread
    private double eField[];                // electric  field array
    private double hField[];                // magnetic  field array
    private double repsr[];                 // E-field update coefficient (D / permittivity)
    /**
     * Also the H coefficient and the vacuum E coefficient; D * D = 0.25 gives a vacuum speed of
     * 0.5 cells per step.
     */
    private final double D = 0.5;           // material constant to set epsr
    private double DT;                      // absorbing boundary coefficient
    private int size = 600;                 // dimension of field
    private int dx = 2;                     // pixels per grid cell
    private int time;                       // time counter
    private int cycle = 128;                // number of timesteps / cycle
    private final int tmax0 = 1200;         // approximate number of timesteps
    /**
     * Largest multiple of cycle not above tmax0, set only in initField.
     */
    private int tmax;                       // number of timesteps
    // off-screen displays
    private Graphics bgr;                   // background display image
    /**
     * Filled by drawField and copied by paint; null until the first drawField.
     */
    private Image buffer = null;
    private int width;                      // display width
    private int height;                     // height of display
    private int x0;                         // x-offset  for field display
    private int y0;                         // y-centre  of field display
    private double yscale;                  // conversion from y to pixel
    /**
     * Switched by the radio buttons and read once per step.
     */
    private Boolean continuous = true;      // sinusoidal source, otherwise Gaussian pulse
}
