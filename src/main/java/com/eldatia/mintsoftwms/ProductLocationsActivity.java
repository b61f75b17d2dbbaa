package com.eldatia.mintsoftwms;

import androidx.appcompat.app.AppCompatActivity;

public class ProductLocationsActivity extends AppCompatActivity {
}
