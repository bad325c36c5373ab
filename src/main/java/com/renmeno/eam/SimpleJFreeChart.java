package com.renmeno.eam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYDataset;

public class SimpleJFreeChart extends HttpServlet {
  /**
   * The servlet's path, and the session attribute that holds the user's chart; the latest create*
   * call for the session replaces it.
   */
  public static final String CHART_IMAGE = "__tmax_eam_display_chart__";

  public SimpleJFreeChart() {
  }

  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
    doPost(req, resp);
  }

  public void doPost(HttpServletRequest req, HttpServletResponse response) throws IOException, ServletException {
    // Including the time in the file name gives each download a distinct name.
    response.setHeader("Content-Disposition", "attachment; filename=chart_" + Common.getTime() + ".png");
    response.setContentType("image/png");

    // The session's chart is read once, so the null check, the length and the write all use the
    // same array even if another render replaces it.
    HttpSession session = req.getSession(false);
    byte[] chart = session == null ? null : (byte[]) session.getAttribute(CHART_IMAGE);
    response.setContentLength(chart == null ? 0 : chart.length);

    OutputStream output = response.getOutputStream();
    if (chart != null) {
      output.write(chart);
    }
    output.flush();
  }

  public static byte[] panel2Bytes(JFreeChart chart, int w, int h) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ChartUtilities.writeChartAsPNG(bos, chart, w, h);
    return bos.toByteArray();
  }

  private static CategoryDataset createDatasetBar(AccessLog al) {
    int i = al.to - al.from;
    // Bucket width in minutes is a twentieth of the range, or a tenth if that is 0, and at least
    // 1. For example, from=0 and to=600 gives step=30, and to=15 gives step=1.
    int step = i / 20;
    if (step == 0) {
      step = i / 10;
    }
    if (step == 0) {
      step = 1;
    }
    Iterator resources = al.list.iterator();
    DefaultCategoryDataset dataset = new DefaultCategoryDataset();
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
    // The start of today in UTC+9. from and to are minute offsets from this base.
    long today = AccessLog.today();
    while (resources.hasNext()) {
      AccessLog.Resource r = (AccessLog.Resource) resources.next();
      // Buckets start at from, and the last is clipped to to. With from=0, to=70 and step=3, the
      // last bucket is 69-70.
      for (i = al.from; i < al.to; i += step) {
        int nextI = i + step;
        if (i + step > al.to) {
          nextI = al.to;
        }
        long _from = today + i * 60 * 1000;
        long _to = today + nextI * 60 * 1000;
        int count = al.getCount(_from, _to, true, r.resource.toString());

        dataset.addValue(count, r.resource.toString(),
                sdf.format(new Date(_from)) + "-" + sdf.format(new Date(_to)));
      }
    }
    return dataset;
  }

  public static void createBarChart(AccessLog al, int w, int h, HttpSession session) throws IOException {
    // Cleared first, so a download during rendering, or after a failure, gets an empty body.
    session.removeAttribute(CHART_IMAGE);

    CategoryDataset dataset = createDatasetBar(al);
    JFreeChart chart = ChartFactory.createBarChart("Access Status", "Time", "Count", dataset, PlotOrientation.VERTICAL, true, true, false);
    CategoryPlot categoryplot = (CategoryPlot)chart.getPlot();
    CategoryAxis categoryaxis=categoryplot.getDomainAxis();
    // Labels read "HH:mm-HH:mm", so they are rotated to fit.
    categoryaxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
    NumberAxis numberaxis = (NumberAxis) categoryplot.getRangeAxis();
    // Counts are whole numbers, so only integer ticks are shown.
    numberaxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
    session.setAttribute(CHART_IMAGE, panel2Bytes(chart, w, h));
  }

  public static void createXYBarChart(AccessLog log, int w, int h, HttpSession session) throws IOException {
    session.removeAttribute(CHART_IMAGE);

    // The per-minute time series also serves as the interval dataset for the XY bar chart.
    IntervalXYDataset dataset = createDatasetLine(log);
    JFreeChart chart = ChartFactory.createXYBarChart("Access Status", "Time", true, "Count", dataset, PlotOrientation.VERTICAL, true, true, false);
    session.setAttribute(CHART_IMAGE, panel2Bytes(chart, w, h));
  }

  public static void createLineChart(AccessLog log, int w, int h, HttpSession session) throws IOException {
    session.removeAttribute(CHART_IMAGE);
    XYDataset dataset = createDatasetLine(log);
    JFreeChart chart = ChartFactory.createTimeSeriesChart("Access Status", "Time", "Count", dataset, true, true, false);
    XYPlot xyplot = (XYPlot) chart.getPlot();
    NumberAxis numberaxis = (NumberAxis) xyplot.getRangeAxis();
    numberaxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
    session.setAttribute(CHART_IMAGE, panel2Bytes(chart, w, h));
  }

  public static IntervalXYDataset createDatasetLine(AccessLog log) {
    Iterator itr = log.list.iterator();
    TimeSeriesCollection tsc = new TimeSeriesCollection();
    long today = AccessLog.today();
    while (itr.hasNext()) {
      AccessLog.Resource r = (AccessLog.Resource) itr.next();
      TimeSeries timeseries = new TimeSeries(r.resource.toString(), Minute.class);
      // One point per minute from `from` up to to-1; addOrUpdate overwrites a repeated minute.
      for (int i = log.from; i < log.to; i++) {
        long _from = today + i * 60 * 1000;
        long _to = today + (i + 1) * 60 * 1000;
        int count = log.getCount(_from, _to, true, r.resource.toString());
        timeseries.addOrUpdate(new Minute(new Date(_from)), count);
      }
      tsc.addSeries(timeseries);
    }
    return tsc;
  }
}
