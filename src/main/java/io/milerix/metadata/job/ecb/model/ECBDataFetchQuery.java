package io.milerix.metadata.job.ecb.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The SQL that fetches one table, with its watermark and split-by queries. */
@Getter
@AllArgsConstructor
public class ECBDataFetchQuery {

  private final String maxWatermarkQuery;
  private final boolean isMaxWatermarkSet;
  private final String query;
  private final String splitByColumn;
  private final Integer splitColumnType;
  private final String boundaryQuery;
}
