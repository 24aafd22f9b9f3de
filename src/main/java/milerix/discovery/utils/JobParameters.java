package milerix.discovery.utils;

import milerix.tools.metadata.manager.MetadataManager;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/** The command-line parameters of a discovery job: -jobId <id>. */
public class JobParameters {

  public enum JobType {
    CDC,
    CDC_MERGE,
    FULL_LOAD
  }

  public String jobId;
  public JobType jobType;
  private boolean ecbSource;

  /** With loadJob, the job is read from the metadata and its type kept. */
  public JobParameters(String[] args, boolean loadJob) throws ParseException {
    Options options = new Options().addOption(Option.builder("jobId").hasArg().required().build());
    jobId = new DefaultParser().parse(options, args).getOptionValue("jobId");
    if (loadJob) {
      jobType = JobType.valueOf(MetadataManager.findById(jobId, "jobs").getString("type"));
    }
  }

  public void setECBSource(boolean ecbSource) {
    this.ecbSource = ecbSource;
  }
}
